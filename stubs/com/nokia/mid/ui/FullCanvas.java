// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.FullCanvas), which no registry serves:
// a Canvas in full-screen mode, so the soft keys reach keyPressed as key codes -6 (left) and -7 (right).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
