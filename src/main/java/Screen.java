/**
 * The top-level widget for one screen. It keeps child widgets in a singly linked list, docks them
 * to the top, the bottom or the remaining space, and draws a gradient background and header before
 * rendering the children in a translated, clipped content area. Creating a screen runs a garbage
 * collection and restarts the header line timer in Painter.startTime. Movement and action keys go
 * to lastChild. The select key is turned into the left command, and commands pass through a lock
 * check before they are queued on the screen object.
 */
public final class Screen extends Widget {
  public String name;
  public boolean showTitle;
  public Widget firstChild, lastChild;
  public ItemGrid lockGrid;
  public long lockMask;
  public boolean layoutValid;
  public boolean keysEnabled = true;
  public int color = 0xff000000;
  public long lastTimeMillis;
  public int headerIcon;

  public static final void collectGarbage() {
    System.gc();
    // Sleeps 300 ms after requesting collection, so every screen construction blocks for at least
    // that long.
    try { Thread.sleep(300); } catch (InterruptedException ex) { }
  }

  public Screen(final String text, final int icon) {
    collectGarbage();
    lastTimeMillis = System.currentTimeMillis();
    Painter.startTime = lastTimeMillis;
    name = text;
    
    // Screens shorter than 100 px get no header icon, which keeps the header at resource 2's
    // height.
    if (screen.height < 100)
      headerIcon = -1;
    else
      headerIcon = icon;
    
    bounds[2] = screen.width;
    bounds[3] = (short)(screen.height - 20);
    updateScroll();
  }
  
  public final void onShow() {    
    // Only when more than a second has passed since the last timestamp does this hide the screen
    // and take a new timestamp.
    if (System.currentTimeMillis() - lastTimeMillis > 1000) {
      visible = false;
      lastTimeMillis = System.currentTimeMillis();
    }
  }

  public final void appendChild(final Widget child) {
    // A child added to a dirty screen is marked dirty too.
    if (dirty)
      child.dirty = true;

    //find last child and append after it
    Widget lastWidget = firstChild;
    // Finds the tail by walking from firstChild, so each append costs time proportional to the
    // list length.
    while (lastWidget != null && lastWidget.next != null)
      lastWidget = lastWidget.next;

    child.next = null;
    if (lastWidget != null)
      lastWidget.next = child;
    else
      firstChild = lastChild = child;
    // Forces drawContent to lay out again before the next draw.
    layoutValid = false;
    child.refresh(true);
  }

  public final void measure(final short[] size) {
    size[0] = screen.width;
    size[1] = (short)(screen.height - 20);
  }

  public final void layoutChildren() {
    // Children are placed in list order. Dock 1 stacks down from the top and dock 3 stacks up from
    // the bottom, each keeping its current height. Dock 4 fills whatever space is left when it is
    // reached, and other dock values keep their bounds. For example, with a top of 20, a bottom of
    // 300, a 30-px dock-1 child and a 40-px dock-3 child, a later dock-4 child gets 50 to 260.
    final int left = drawBounds[0], right = drawBounds[2];
    int top = drawBounds[1], bottom = drawBounds[3];

    for (Widget widget = firstChild; widget != null; widget = widget.next) {
      final int height = widget.bounds[3] - widget.bounds[1];
      switch (widget.dock) {
        case 1:
          widget.bounds[1] = (short)top;
          widget.bounds[0] = (short)left;
          widget.bounds[2] = (short)right;
          top += height;
          widget.bounds[3] = (short)top;
          break;

        case 3:
          bottom -= height;
          widget.bounds[1] = (short)bottom;
          widget.bounds[0] = (short)left;
          widget.bounds[2] = (short)right;
          widget.bounds[3] = (short)(bottom + height);
          break;

        case 4:
          widget.bounds[0] = (short)left;
          widget.bounds[1] = (short)top;
          widget.bounds[2] = (short)right;
          widget.bounds[3] = (short)bottom;
          break;
      }
      widget.updateScroll();
    }
    layoutValid = true;
  }

  public final void drawScrollbar(final Painter painter) {
    final int NO_ALPHA = 0xff000000;
    // The background is drawn only when the alpha byte of color is zero. It starts at half the
    // header height, so the header overlaps its top half.
    if ((color & NO_ALPHA) == 0) {
      painter.setColor(color);
      int headerHeight = 0;
      if (name != null) {
        if (headerIcon == -1)
          headerHeight = Painter.getResourceHeight(2) >> 1;
        else
          headerHeight = Painter.getResourceHeight(3) >> 1;
      }
      
      painter.drawGradient(0, headerHeight, contentSize[0], contentSize[1] - headerHeight);
      painter.setColor(0);
      painter.drawRect(0, headerHeight, contentSize[0] - 1, contentSize[1] - headerHeight - 1);
    }
    if (name != null) {
      painter.setFont(2);
      // Moves the content top down by the height drawHeader returns.
      drawBounds[1] += painter.drawHeader(0, 0,
                                        contentSize[0],
                                        name,
                                        headerIcon);
    }

    contentSize[0] = (short)(drawBounds[2] - drawBounds[0]);
    contentSize[1] = (short)(drawBounds[3] - drawBounds[1]);
    painter.pushState();
    // Moves the origin to the content rectangle and clips to it before the base class draws.
    painter.translate(drawBounds[0] - painter.getTranslateX(),
                      drawBounds[1] - painter.getTranslateY());
    painter.clipTo(0, 0, contentSize[0], contentSize[1]);
    super.drawScrollbar(painter);
    painter.popState(true);
  }

  public final void drawContent(final Painter painter) {
    if (!layoutValid)
      layoutChildren();

    Widget widget = firstChild;
    while (widget != null) {
      widget.render(painter);
      widget = widget.next;
    }
  }

  public final void update() {
    layoutValid = false;
  }

  public final void onMove(int keyCode) {    
    // Game action 8 or the 5 key sends the left command. When keysEnabled is false, digit keys 48
    // to 57 fall through to lastChild instead.
    if (screen.toGameAction(keyCode) == 8 || keyCode == 53/*5*/)
      if (keysEnabled || keyCode < 48 || keyCode > 57) {
        onKey(leftCommand);
        return;
      }
    lastChild.onMove(keyCode);
  }

  public final void onAction(final int keyCode) {
    lastChild.onAction(keyCode);
  }

  public final void onKey(final int command) {
    if (command == 25)
      return;
    
    // For command 7, a selected grid index whose bit is set in lockMask shows a dialog instead of
    // queueing the command.
    if (lockGrid != null && command == 7)
      if ((lockMask & (1 << lockGrid.selectedIndex)) != 0) {
        screen.showChoiceDialog(null,
                                 ZooResources.getString(199),
                                 -1,
                                 23,
                                 -1);
        return;
      }
    screen.queueEvent(4, command);
  }

  public final void centerChildren() {
    layoutChildren();
    short left = screen.width, top = (short)(screen.height - 20);
    short right = 0, bottom = 0;

    for (Widget widget = firstChild; widget != null; widget = widget.next) {
      if (widget.bounds[0] < left)
        left = widget.bounds[0];
      if (widget.bounds[1] < top)
        top = widget.bounds[1];
      if (widget.bounds[2] > right)
        right = widget.bounds[2];
      if (widget.bounds[3] > bottom)
        bottom = widget.bounds[3];
    }

    // Centres the children's bounding box in lastSize by adding half the leftover space to every
    // margin. With a width of 240 and children spanning 200, each horizontal margin gains 20.
    final int x = (lastSize[0] - (right - left)) >> 1, y = (lastSize[1] - (bottom - top)) >> 1;
    setMargins(margins[0] + x, margins[1] + y, margins[2] + x, margins[3] + y, false);
  }
}
