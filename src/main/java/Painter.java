/*
 * Wraps an LCDUI Graphics so drawing code can address images, fonts and resources by index, and
 * keeps a stack of saved clip and translation records so nested drawing can narrow the clip and
 * then undo it. The static helpers build and cache off-screen images: pools that hand images out
 * in turn, one shared image per size, and one image per small type number. Pattern, title-bar and
 * header drawing are built on these helpers. initTitleBar must run before drawHeader, because
 * drawHeader draws titleBarImage. Every resource index must hold an Image before it is drawn or
 * measured.
 */
import com.nokia.mid.ui.DirectUtils;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {
  /**
   * Holds int[6] records of clip x, y, width, height and translation x, y. Records are reused, so
   * stateDepth, not the vector size, counts the live entries.
   */
  private Vector stateStack = new Vector();
  private int stateDepth;
  private Graphics graphics;
  /**
   * Null until initTitleBar fills it.
   */
  public static Image titleBarImage = null;

  /**
   * Keyed by width * 1000 + height, so 120x40 maps to 120040. A key holds either one Image (type
   * 11) or an Object[] of {Integer next index, Image[] pool} (flag 0x100).
   */
  public static final Hashtable imageTable = new Hashtable();
  /**
   * Used for any type that has no 0x100 flag and is not 11, so those types must be 0 to 3.
   */
  public static final Image cachedImages[] = new Image[4];
  
  /**
   * Index 0 is small plain, and indexes 1 to 4 are all medium bold. Callers pass these indexes to
   * setFont, drawShadowedText and the width helpers.
   */
  public static Font fonts[] = {Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                                      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
                                      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
                                      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
                                      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)};

  /**
   * None are assigned here. The drawing and size helpers cast each entry to Image when they read
   * it.
   */
  public static Object resources[] = new Object[41];
  public static long startTime;
  
  private Painter() { }

  public static final Painter wrap(final Object g) {
    final Painter wrappedPainter = new Painter();

    wrappedPainter.graphics = (Graphics)g;
    // Intersects the incoming clip with a 500x500 square at the current origin, so a new painter
    // never draws past that square.
    wrappedPainter.clipTo(0, 0, 500, 500);

    return wrappedPainter;
  }

  public static final Painter wrapImage(final Object image) {
    return wrap(((Image)image).getGraphics());
  }

  public static final Painter createBuffer() {
    // Type 2 goes to cachedImages[2], so every call wraps the same 1x1 image.
    return wrapImage(getImage(1, 1, 2));
  }

  public static final Object getResource(final int index) {
    return resources[index];
  }

  public static final Image getImage(final int width, final int height, final int type) {
    //flag 0x100: cycle through a pool of (type & 0xff) images of this size
    if ((type & 0x100) != 0) {
      // For example, type 0x103 gives a pool of 3 images, which are returned as 0, 1, 2, 0 and so
      // on for that size.
      final int count = type & 0xff;
      // A count of zero would create an empty pool, and the modulo below would then divide by
      // zero.
      if (count == 0)
        throw new Error();
      Object pool[] = (Object[])imageTable.get(new Integer((width * 1000) + height));
      if (pool == null) {
        pool = new Object[]{new Integer(0), null};
        final Image images[] = new Image[count];
        for (int i = 0; i != images.length; ++i)
          images[i] = DirectUtils.createImage(width, height, 0xff000000);
        pool[1] = images;
        imageTable.put(new Integer((width * 1000) + height), pool);
      }
      final int index = ((Integer)pool[0]).intValue(),
                length = ((Image[])pool[1]).length;
      // Moves the cursor past the image being returned and wraps it to 0 at the pool length.
      pool[0] = new Integer((index + 1) % length);
      return ((Image[])pool[1])[index];
    }

    //type 11: one shared image per size
    if (type == 11) {
      Image cachedImage = (Image)imageTable.get(new Integer((width * 1000) + height));
      if (cachedImage ==  null) {
        cachedImage = DirectUtils.createImage(width, height, 0xff000000);
        imageTable.put(new Integer((width * 1000) + height), cachedImage);
      }
      return cachedImage;
    } else {
      // Only the first request creates the image. Later calls with the same type get it back
      // whatever width and height they ask for.
      if (cachedImages[type] == null) {
        cachedImages[type] = Image.createImage(width, height);
        return cachedImages[type];
      }
      return cachedImages[type];
    }
  }

  public static final Object decodeImage(final byte[] data, final int offset, final int length) {
    return Image.createImage(data, offset, length);
  }

  public static final Object loadImage(final String path) {
    return RmsStream.loadImage(path);
  }

  public static final Object createCenteredImage(final ResourceSprite sprite, final int width, final int height, final int frame) {
    // Draws the background pattern into a 10-image pool, using the pattern row taken from the
    // upper half of sprite property 16.
    final Image image = (Image)createPatternImage(sprite.getProperty(16) >> 16, width, height, 0x100 | 10);
    final short bounds[] = sprite.computeBounds(frame, 0, 0, 0);
    // Centres the frame using its computed bounds. With width 100, bounds[0] = 10 and bounds[2] =
    // 30, x = (100 - 10 - 30) >> 1 = 30.
    sprite.paintFrame(Painter.wrapImage(image), frame, (width - bounds[0] - bounds[2]) >> 1, (height - bounds[1] - bounds[3]) >> 1, false, 0);

    return image;
  }

  public static final Object createPatternImage(final int patternRow, final int width, final int height, final int type) {
    // Type 1 draws straight into the canvas front buffer instead of a cached image.
    final Image image = type == 1 ? ZooMIDlet.canvas.frontBuffer : getImage(width, height, type);
    final Graphics graphics = image.getGraphics();
    int tileHeight = 16;
    final int tileWidth = 32;
    // Rows advance by half a tile, 8 px, starting at -8 so the first row hangs over the top edge.
    // The loop continues until y passes height + 8.
    int y = -tileHeight / 2;
    int row = 0;
    //tiles overlap by half a row; odd rows are shifted left by half a tile
    for (; y < height + tileHeight / 2; y += tileHeight / 2) {
      ++row;
      // row is incremented before this test, so the first row counts as odd and starts 16 px to
      // the left. Alternate rows shift by half a tile width.
      int x = (row & 1) != 0 ? -tileHeight : 0;
      for (; x <= width + tileHeight; x += tileWidth) {
        final int right = x + tileWidth, bottom = y + tileHeight;
        final int left = x < 0 ? 0 : x, top = y < 0 ? 0 : y;
        // Clips each 32x16 cell to the image edges. Later cells overwrite the half-row overlap of
        // earlier ones.
        graphics.setClip(left, top, (right > width ? width : right) - left, (bottom > height ? height : bottom) - top); 
        // Shifts resource 13 up by patternRow * 16, so the clip shows only that 16-px band of the
        // source image.
        graphics.drawImage((Image)resources[13], x, y - patternRow * 16, Graphics.TOP | Graphics.LEFT);
      }
    }

    // Resets the clip to the whole image. Without this, later drawing on the image would be
    // limited to the last tile.
    graphics.setClip(0, 0, width, height);

    return image;
  }

  public final void drawResource(final int index, final int x, final int y, final int flags) {
    graphics.drawImage((Image)resources[index], x, y, flags);
  }

  public final void drawImage(final Object image, final int x, final int y, final int flags) {
    graphics.drawImage((Image)image, x, y, flags);
  }

  public static final int getResourceWidth(final int index) {
    return ((Image)resources[index]).getWidth();
  }

  public static final int getResourceHeight(final int index) {
    return ((Image)resources[index]).getHeight();
  }

  public static final int getImageWidth(final Object image) {
    return ((Image)image).getWidth();
  }

  public static final int getImageHeight(final Object image) {
    return ((Image)image).getHeight();
  }

  public static final int getFontLineHeight(final int index) {
    return getFontHeight(fonts[index]);
  }

  public static final int getFontHeight(final Font font) {
    return font.getHeight();
  }

  public static final int getCharWidth(final int index, final char character) {
    return fonts[index].charWidth(character);
  }

  public static final int getTextWidth(final int index, final String text) {
    return fonts[index].stringWidth(text);
  }

  public final void drawString(final String text, final int x, final int y, final int flags) {
    graphics.drawString(text, x, y, flags);
  }

  public final void drawShadowedText(final int font, final int color, String text, final int x, final int y, final int alignment) {
    // Draws a black copy 1 px down and right, then the text in the chosen colour. The font and
    // colour are left set afterwards.
    text = new String(text);
    graphics.setFont(fonts[font]);
    graphics.setColor(0);
    drawString(text, x + 1, y + 1, alignment);
    graphics.setColor(color);
    drawString(text, x, y, alignment);
  }

  public final void translate(final int x, final int y) {
    graphics.translate(x, y);
  }

  public final int getTranslateX() {
    return graphics.getTranslateX();
  }

  public final int getTranslateY() {
    return graphics.getTranslateY();
  }

  public final void fillRect(final int x, final int y, final int width, final int height) {
    graphics.fillRect(x, y, width, height);
  }

  public final void drawRect(final int x, final int y, final int width, final int height) {
    graphics.drawRect(x, y, width, height);
  }
  
  public final void drawArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
    graphics.drawArc(x, y, width, height, startAngle, arcAngle);    
  }
  public final void fillArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
    graphics.fillArc(x, y, width, height, startAngle, arcAngle);
  }
  public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
    graphics.drawLine(x1, y1, x2, y2);
  }
  
  public final void setColor(final int color) {
    graphics.setColor(color);
  }

  public final void setFont(final int index) {
    graphics.setFont(fonts[index]);
  }

  public final int getClipX() {
    return graphics.getClipX();
  }

  public final int getClipY() {
    return graphics.getClipY();
  }

  public final int getClipWidth() {
    return graphics.getClipWidth();
  }

  public final int getClipHeight() {
    return graphics.getClipHeight();
  }

  public final void pushState() {
    // Reuses the record at the current depth if one exists, otherwise allocates one and appends
    // it.
    int state[] = stateDepth < stateStack.size() ? (int[])stateStack.elementAt(stateDepth) : new int[6];
    if (stateDepth >= stateStack.size())
      stateStack.addElement(state);
    //store relative to current zero point
    state[0] = graphics.getClipX();
    state[1] = graphics.getClipY();
    state[2] = graphics.getClipWidth();
    state[3] = graphics.getClipHeight();
    state[4] = graphics.getTranslateX();
    state[5] = graphics.getTranslateY();

    ++stateDepth;
  }

  public final void restoreState() {
    if (stateDepth == 0)
      return;

    // Keeps the top record and the current translation. It moves back to the saved origin so the
    // saved clip covers the same pixels, then moves forward again. With a saved translation of 10,
    // a saved clip x of 5 and a current translation of 30, the clip lands at absolute 15.
    final int mOffX = graphics.getTranslateX(), mOffY = graphics.getTranslateY();
    final int state[] = (int[])stateStack.elementAt(stateDepth - 1);
    graphics.translate(state[4] - mOffX, state[5] - mOffY);
    graphics.setClip(state[0], state[1], state[2], state[3]);
    graphics.translate(mOffX - state[4], mOffY - state[5]);
  }

  /**
   * Restores both clip and translation. With discard false the record stays on top, so it can be
   * restored again. An empty stack is a no-op.
   */
  public final void popState(final boolean discard) {
    if (stateDepth == 0)
      return;

    final int state[] = (int[])stateStack.elementAt(stateDepth - 1);
    graphics.translate(state[4] - graphics.getTranslateX(), state[5] - graphics.getTranslateY());
    graphics.setClip(state[0], state[1], state[2], state[3]);
    if (discard)
      --stateDepth;
  }

  public final void clipTo(int x, int y, int width, int height) {
    // Moves the rectangle and the current clip into absolute coordinates, intersects them, and
    // converts the result back. With translation (10, 10) and an absolute clip of 0 to 100,
    // clipTo(80, 80, 50, 50) becomes absolute 90 to 140, clamps to 90 to 100, and sets (80, 80,
    // 10, 10).
    final int translateX = graphics.getTranslateX(), translateY = graphics.getTranslateY();
    x += translateX;
    y += translateY;
    width += x;
    height += y;
    final int clipX = translateX + graphics.getClipX(), clipY = translateY + graphics.getClipY();
    final int clipRect[] = {clipX, clipY, clipX + graphics.getClipWidth(), clipY + graphics.getClipHeight()};

    final int left = x < clipRect[0] ? clipRect[0] : x, top = y < clipRect[1] ? clipRect[1] : y;
    final int right = width > clipRect[2] ? clipRect[2] : width, bottom = height > clipRect[3] ? clipRect[3] : height;
    x = left - translateX;
    y = top - translateY;
    width = right - translateX - x;
    height = bottom - translateY - y;
    graphics.setClip(x, y, width, height);
  }

  public final void drawIcon(final int backIndex, final int iconIndex, final int x, final int y) {
    drawResource(backIndex, x, y, Graphics.TOP | Graphics.LEFT);
    // Centres the icon on the midpoint of the background image.
    drawResource(iconIndex, x + (getResourceWidth(backIndex) >> 1), y + (getResourceHeight(backIndex) >> 1), Graphics.HCENTER | Graphics.VCENTER);
  }

  public final void drawFrame(final int resourceIndex, final short bounds[], final int x, final int y, final int itemIndex) {
    pushState();
    // itemIndex * 6 (shifts by 4 and 2). Each item has six shorts: the source x and y inside the
    // resource, then its width and height. Item 3 starts at 18.
    int offset = (itemIndex << 2) + (itemIndex << 1);
    clipTo(x, y, bounds[offset + 2], bounds[offset + 3]);
    // Clips to the destination, then offsets the whole resource so the chosen sub-rectangle lands
    // at (x, y).
    drawResource(resourceIndex, x - bounds[offset], y - bounds[offset + 1], Graphics.TOP | Graphics.LEFT);
    popState(true);
  }

  public static final void initTitleBar(final int screenWidth) {
    final int height = getResourceHeight(2);
    // Type 3 is cached, so only the first call's screen width sets the image size.
    titleBarImage = getImage(screenWidth - 8, height, 3);
    final Graphics graphics = titleBarImage.getGraphics();
    final int pixelStep = getResourceWidth(2) - 8;
    int i = 0;
    // Tiles resource 2 at a stride of its width minus 8. Each copy is drawn 4 px to the left and
    // clipped to one stride, so both 4-px edges of every copy are cut off. With a 24-px resource,
    // copies sit at -4, 12, 28 and so on.
    for (; i < screenWidth + pixelStep; i += pixelStep) {
      graphics.setClip(i, 0, pixelStep, height);
      graphics.drawImage((Image)resources[2], i - 4, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Needs titleBarImage from initTitleBar and a font already set on graphics. Returns the height
   * of the bar it drew, which the caller adds to its top edge.
   */
  public final int drawHeader(int x, int y, final int width, final String text, int iconIndex) {
    final int capWidth = getResourceWidth(2);
    int height, anchor, textWidth = width - 10, textX = x + (width >> 1), textY;
    //vertical offset of the bar when an icon is present
    int offset;

    pushState();
    height = getResourceHeight(2);
    offset = 0;
    anchor = Graphics.TOP | Graphics.HCENTER;
    textY = y + ((height - getFontHeight(graphics.getFont())) >> 1);
    if (iconIndex != -1) {
      final int iconWidth = getResourceWidth(3);
      // Centres the bar against the taller icon background. A 20-px bar with a 32-px icon gives an
      // offset of 6 and a height of 32. The text then starts left-aligned after the icon.
      offset = iconWidth - height;
      offset >>= 1;
      height = iconWidth;
      anchor = Graphics.TOP | Graphics.LEFT;
      textWidth -= height;
      textX = x + height + 2;
      textY += offset;
    } else
      drawResource(2, x, y, Graphics.TOP | Graphics.LEFT);
    clipTo(x, y + offset, width - 4, height);
    drawImage(titleBarImage, x + 4, y + offset, Graphics.TOP | Graphics.LEFT);

    //end
    restoreState();
    clipTo(x + width - 4, y + offset, 4, height);
    // Right-aligns resource 2 and shows only its last 4 px as the right cap.
    drawResource(2, x + width - capWidth, y + offset, Graphics.TOP | Graphics.LEFT);
    restoreState();
    if (iconIndex != -1)
      drawIcon(3, iconIndex, x, y);

    final String lines[] = ZooMIDlet.wrapText(text, 2, null, textWidth);
    // Shows one wrapped line per second, counting from startTime. With 3 lines and 4500 ms
    // elapsed, 4 % 3 selects the second line.
    final String drawnText = lines[(int)((System.currentTimeMillis() - startTime) / 1000 % lines.length)];
    drawGradientText(drawnText, textX, textY, anchor);
    popState(true);

    return height;
  }

  public final void drawGradient(final int x, final int y, final int width, final int height) {
    final int color1[] = {0x62, 0xba, 0x4e};
    final int deltaR = -45, deltaG = -85, deltaB = -39;

    for (int i = 0; i < height; ++i) {
      final int color[] = new int[3];
      // Interpolates down from 0x62ba4e. Near the bottom it approaches (53, 101, 39). A height of
      // 0 draws nothing.
      color[0] = color1[0] + deltaR * i / height;
      color[1] = color1[1] + deltaG * i / height;
      color[2] = color1[2] + deltaB * i / height;

      setColor((color[0] << 16) | (color[1] << 8) | color[2]);
      fillRect(x, y + i, width, 1);
    }
  }

  public final void drawGradientText(final String text, final int x, final int y, final int anchor) {
    int height, middle;
    setColor(0);
    drawString(text, x + 1, y + 1, anchor);
    height = getFontHeight(graphics.getFont());
    // The outer 2 rows on each side keep 0xd7a135. The middle rows peak at (250, 240, 177) where
    // difference is 0. With height 14, middle is 5; row 2 has difference 5 and gives exactly (215,
    // 161, 53), which is 0xd7a135, so the bands meet without a step.
    middle = (height - 4) / 2;

    pushState();

    for (int i = 0; i < height; ++i) {
      int color = 0xd7a135;
      if (i >= 2 && i < height - 2) {
        final int difference = Math.abs(i - 2 - middle);
        color = (250 + (-35 * difference / middle)) << 16 |
                (240 + (-79 * difference / middle)) << 8 |
                (177 + (-124 * difference / middle));
      }
      setColor(color);
      //clip just one line
      clipTo(0, y + i, 300, 1);
      //draw text in clip, so each line gets its own color
      drawString(text, x, y, anchor);
      //pop previous clipTo
      restoreState();
    }

    popState(true);
  }
}
