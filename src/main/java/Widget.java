/**
 * Provides a scrollable rectangular panel for subclasses that supply measure, update and
 * drawContent. bounds is the outer box; margins and a vertical scrollbar shrink it to drawBounds
 * and contentSize. paint first calls layout, which eases scrollPos towards targetPos and draws the
 * scrollbar, then draws content clipped and shifted by the scroll offset. refresh resizes bounds
 * from measure and reruns updateScroll.
 */
public abstract class Widget extends Node
{
  public byte dock = 4;
  public Widget next;
  public byte[] margins = new byte[4];
  /**
   * Outer box as left, top, right, bottom.
   */
  public short[] bounds = new short[4];
  /**
   * Content size from the last layout; measure also writes into it.
   */
  public short[] lastSize = new short[2];
  /**
   * Full content extent; a nonzero height turns on the vertical scrollbar.
   */
  public short[] scrollSize = new short[2];
  public short[] scrollPos = new short[2];
  public short[] drawBounds = new short[4];
  public short[] contentSize = new short[2];
  public boolean dirty = false;
  /**
   * Scroll offset that layout eases scrollPos towards.
   */
  public short[] targetPos = new short[2];

  public final void setTarget(int x, int y)
  { 
    this.targetPos[0] = (short)x;
    this.targetPos[1] = (short)y;
  }
  
  public final void refresh(boolean reflow)
  { 
    // size aliases lastSize, so width and height are read out before updateScroll overwrites it
    // with the laid-out size.
    short[] size = this.lastSize;
    measure(size);

    short width = size[0]; 
    short height = size[1];
    this.bounds[2] = (short)(this.bounds[0] + width);
    this.bounds[3] = (short)(this.bounds[1] + height);
    updateScroll();
    boolean grown;
    // With reflow, bounds grow by whatever margins and scrollbar took away; a measured width of
    // 100 with content 88 widens bounds by 12, and layout runs again.
    if (reflow)
    {
      grown = false;
      if (this.lastSize[0] < width) {
        this.bounds[2] = (short)(this.bounds[2] + width - this.lastSize[0]);
        grown = true;
      }
      if (this.lastSize[1] < height) {
        this.bounds[3] = (short)(this.bounds[3] + height - this.lastSize[1]);
        grown = true;
      }
      if (grown) {
        updateScroll();
      }
    }
  }

  public abstract void measure(short[] size);

  public abstract void drawContent(Painter painter);

  public abstract void update();

  public final void paint(Painter painter)
  { 
    layout(painter);
    painter.pushState();
    // Moves the origin to drawBounds whatever translation is already in place.
    painter.translate(this.drawBounds[0] - painter.getTranslateX(), this.drawBounds[1] - painter.getTranslateY());
    painter.clipTo(0, 0, this.lastSize[0], this.lastSize[1]);
    painter.translate(-this.scrollPos[0], -this.scrollPos[1]);
    drawContent(painter);
    painter.popState(true);
  }

  public final void layout(Painter painter)
  {
    painter.pushState();

    // move halfway towards the target, or snap when one step away
    int deltaX = this.targetPos[0] - this.scrollPos[0];
    // A step of 1 or -1 snaps; otherwise half the distance is taken, so 0 towards 10 goes 5, 7, 8,
    // 9, 10, and the shift turns a delta of -3 into -2.
    if ((deltaX == 1) || (deltaX == -1))
      this.scrollPos[0] = (short)(this.scrollPos[0] + deltaX);
    else {
      this.scrollPos[0] = (short)(this.scrollPos[0] + (deltaX >> 1));
    }

    int deltaY = this.targetPos[1] - this.scrollPos[1];
    if ((deltaY == 1) || (deltaY == -1))
      this.scrollPos[1] = (short)(this.scrollPos[1] + deltaY);
    else {
      this.scrollPos[1] = (short)(this.scrollPos[1] + (deltaY >> 1));
    }

    // Margins shrink bounds to the inner drawing box.
    this.drawBounds[0] = (short)(this.bounds[0] + this.margins[0]);
    this.drawBounds[1] = (short)(this.bounds[1] + this.margins[1]);
    this.drawBounds[2] = (short)(this.bounds[2] - this.margins[2]);
    this.drawBounds[3] = (short)(this.bounds[3] - this.margins[3]);
    this.contentSize[0] = (short)(this.drawBounds[2] - this.drawBounds[0]);
    this.contentSize[1] = (short)(this.drawBounds[3] - this.drawBounds[1]);
    painter.translate(this.drawBounds[0] - painter.getTranslateX(), this.drawBounds[1] - painter.getTranslateY());
    painter.clipTo(0, 0, this.contentSize[0], this.contentSize[1]);
    drawScrollbar(painter);
    // Holds the size left after the scrollbar, which the next drawScrollbar uses for the thumb
    // position.
    this.lastSize[0] = this.contentSize[0]; this.lastSize[1] = this.contentSize[1];
    painter.popState(true);
  }

  public boolean scrollOnLeft;
  public void drawScrollbar(Painter painter)
  {
    int w = Painter.getResourceWidth(15);
    int h = Painter.getResourceHeight(15);

    // Only a vertical bar exists, and it takes w + 3 pixels from the chosen side.
    if (this.scrollSize[1] != 0) {
      int x = this.scrollOnLeft ? w >> 1 : this.contentSize[0] - (w >> 1);
      int len = this.contentSize[1] - 1 - h;

      if (this.scrollOnLeft)
        this.drawBounds[0] = (short)(this.drawBounds[0] + (short)(w + 3));
      else {
        this.drawBounds[2] = (short)(this.drawBounds[2] - (short)(w + 3));
      }
      painter.setColor(0x202020);
      painter.fillRect(x - 1, h >> 1, 1, len);
      painter.setColor(0xC0C0C0);
      painter.fillRect(x, h >> 1, 1, len);
      // Scales scrollPos over the scrollable range: len 100, scrollSize 300, lastSize 100 and
      // scrollPos 100 give an offset of 50.
      int py = (h >> 1) + this.scrollPos[1] * len / (this.scrollSize[1] - this.lastSize[1]);
      painter.drawResource(15, x, py, 3);
    }

    this.contentSize[0] = (short)(this.drawBounds[2] - this.drawBounds[0]);
    this.contentSize[1] = (short)(this.drawBounds[3] - this.drawBounds[1]);
  }

  public final void setMargins(int l, int t, int r, int b, boolean border)
  {
    this.margins[0] = (byte)l; this.margins[1] = (byte)t;
    this.margins[2] = (byte)r; this.margins[3] = (byte)b;
    // Without border, the margins eat into the existing bounds; with border, the bounds grow
    // outward so the content keeps its size.
    if (!border)
      refresh(false);
    else {
      this.bounds[0] = (short)(this.bounds[0] - l); this.bounds[1] = (short)(this.bounds[1] - t);
      this.bounds[2] = (short)(this.bounds[2] + r); this.bounds[3] = (short)(this.bounds[3] + b);
    }
  }

  public final void updateScroll()
  {
    Painter painter = Painter.createBuffer();
    this.scrollSize[0] = 0; this.scrollSize[1] = 0;
    // Each call also advances the scroll easing by one step.
    layout(painter);
    update();
    // If update reported a scroll extent, layout and update run again so the scrollbar's reserved
    // space applies.
    if ((this.scrollSize[0] != 0) || (this.scrollSize[1] != 0)) {
      layout(painter);
      update();
    }
  }
}
