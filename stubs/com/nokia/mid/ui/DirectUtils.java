// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry serves:
// only createImage, the member the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
  /** A mutable image of the given size filled with the given ARGB colour. */
  public static Image createImage(int width, int height, int argb) {
    Image image = Image.createImage(width, height);
    Graphics g = image.getGraphics();
    // Alpha is dropped, unlike Nokia's createImage, which keeps it.
    g.setColor(argb & 0xffffff);
    g.fillRect(0, 0, width, height);
    return image;
  }
}
