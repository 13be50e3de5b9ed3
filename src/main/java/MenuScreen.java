/**
 * Drives a paged text menu whose items come from ZooResources.loadMenuData as parallel arrays
 * indexed by item number. A page is itself an item: its itemMasks entry is a bit set of the items
 * listed on it, and cursors keeps one selected row per page. onMove moves the cursor, while onKey
 * opens sub-pages by pushing the current page on pageStack, runs an item's action, or pops back.
 * paint lays out the listed rows and scrolls them when they do not fit. When state is 0 the menu
 * also builds and paints a randomly populated world scene behind the list.
 */
public final class MenuScreen extends Node
{
  public int[] labelIds;
  /**
   * Action code per item; 19 marks the sound toggle, whose label gets an on/off suffix in paint,
   * and 24 to 38 are handed to the game world.
   */
  public byte[] itemActions;
  public byte[] cursors;
  /**
   * Bit i of a page's mask lists item i on that page; a nonzero entry for an item also makes that
   * item open as a sub-page.
   */
  public int[] itemMasks;
  /**
   * Item index of the page being shown; its mask and cursor entries drive painting and selection.
   */
  public byte currentPage;
  public byte state;
  /**
   * Pages entered before the current one, popped by the back action; stackDepth counts the entries
   * in use, and four levels fit.
   */
  public byte[] pageStack = new byte[4];
  public int stackDepth;

  public static final MenuScreen create(int id) { MenuScreen menu = new MenuScreen(id);
    // Returns null when the menu data for this id cannot be loaded.
    if (!ZooResources.loadMenuData(menu, id))
      return null;
    return menu; }

  public final int countItems() {
    int count = 0;
    // Counts the set bits of the page mask, so mask 0b1011 gives 3 rows.
    for (int mask = this.itemMasks[this.currentPage]; mask != 0; mask >>= 1)
      count += (mask & 0x1);
    return count;
  }

  private MenuScreen(int stateId)
  {
    // state is set first because applyStyle and populateScene both read it.
    this.state = (byte)stateId;
    // Set directly rather than through setLeftCommand, which compares the value and forwards it to
    // the canvas.
    this.leftCommand = 7;
    applyStyle();
    populateScene();
    this.itemType = 10;
  }

  public final void applyStyle() {
    // The main menu's root page gets command 8 and every other page or menu gets 4, so this is
    // rerun after each page change.
    setRightCommand((this.state == 0) && (this.stackDepth == 0) ? 8 : 4);
  }
  public final void populateScene() {
    if (this.state == 0) {
      try {
        // A failure to start the game is ignored, and the scene is built on whatever world state
        // results.
        ZooMIDlet.startNewGame(Track.world);
      } catch (Exception e) {
      }
      int tilesW = GameScreen.tileX(Track.world.tileData[0]) + 1;
      int tilesH = GameScreen.tileY(Track.world.tileData[0]) + 1;
      // Positions are fixed point with 256 units per tile, so the tile origin is shifted left by
      // 8.
      int offX = Track.world.tileOrigins[0] << 8;
      int offY = Track.world.tileOrigins[1] << 8;
      for (int groupId = 1; groupId <= 2; groupId++) {
        int types = ZooResources.sprites[groupId].length;
        // Group 1 places 2 visitors and group 2 places 5 plain tracks; group 2 leaves out its last
        // sprite type.
        int count = groupId == 1 ? 2 : 5;
        int[] indices = new int[2];
        if (groupId == 2) types--;

        for (int i = 0; i < 2; i++) {
          // Retries until it hits a non-null sprite, so each group needs at least one loaded
          // sprite or this loop does not end.
          do {
            indices[i] = ZooMIDlet.nextRandom(types);
          }
          while (ZooResources.sprites[groupId][indices[i]] == null);
        }
        for (int n = 0; n < count; n++) {
          // Picks a tile near the centre: for tilesW 20 this is 15 minus nextRandom(10).
          int tx = (tilesW >> 1) + ((tilesW >> 2) - ZooMIDlet.nextRandom(tilesW >> 1));
          int ty = (tilesH >> 1) + ((tilesH >> 2) - ZooMIDlet.nextRandom(tilesH >> 1));
          Track obj = groupId == 1 ? new Visitor() : new Track();
          // Objects alternate between the two chosen sprites by the parity of n.
          obj.profile = ZooResources.sprites[groupId][indices[(n & 0x1)]];
          // Adding 128, half a tile, centres the object in its tile.
          obj.position[0] = (short)(offX + (tx << 8) + 128);
          obj.position[1] = (short)(offY + (ty << 8) + 128);
          obj.reset();
          Track.world.addObject(obj);
        }
      }
    }
  }

  public final void paint(Painter g) {
    g.pushState();
    if (this.state == 0) {
      Track.world.paint(g);
    }
    int endY = this.screen.height - 1;
    // The bottom 20 pixels are kept free of the list.
    endY -= 20;
    // The list starts below header image 12, which is drawn centred at the top, plus a 2 pixel
    // gap.
    int top = Painter.getResourceHeight(12) + 2;
    int space = endY - top;
    int fh = Painter.getFontLineHeight(1);
    int cx = this.screen.width >> 1;
    int listHeight = countItems() * fh;
    g.drawResource(12, cx, 2, 17);

    // When the list fits, it is centred vertically in the free space.
    int y = top + ((space - listHeight) >> 1);
    // list taller than the free space: scroll it so the cursor stays visible
    if (space < listHeight) {
      // Puts the cursor row mid-space, then clamps. With space 100, fh 20, 8 rows and cursor 7, y
      // is top - 100; the list would then end at top + 60, so y becomes endY - 160, i.e. top - 60.
      y = top + (space - fh) / 2 - this.cursors[this.currentPage] * fh;
      if (y > top)
        y = top;
      else {
        // Rows are hidden above, so the upward arrow icon is drawn.
        GameScreen.drawIconAt(g, this.screen.width - 10, top + 1, 1);
      }
      if (y + listHeight < endY)
        y = endY - listHeight;
      else {
        // Rows are hidden below, so the downward arrow icon is drawn.
        GameScreen.drawIconAt(g, this.screen.width - 10, endY - 1, 3);
      }

      // Only the scrolled case clips, keeping shifted rows off the header and the bottom strip.
      g.clipTo(0, top, this.screen.width, space);
    }
    g.setFont(1);
    int cursorY = y;
    String cursorText = null;

    int index = 0, row = 0;
    // index walks every item bit while row counts only listed items, so the cursor is matched by
    // row.
    for (int mask = this.itemMasks[this.currentPage]; mask != 0; mask >>= 1) {
      if ((mask & 0x1) != 0) {
        String str = ZooResources.getString(this.labelIds[index]);
        if (this.itemActions[index] == 19) {
          str = new StringBuffer().append(str).append(ZooResources.getString(ZooMIDlet.soundFlag != 0 ? 39 : 40)).toString();
        }
        // The cursor row is skipped here and drawn last, in gradient text at its saved y.
        if (row++ != this.cursors[this.currentPage]) {
          g.drawShadowedText(1, 0xDCEECE, str, cx, y, 17);
        } else {
          cursorText = str; cursorY = y;
        }
        y += fh;
      }
      index++;
    }

    g.drawGradientText(cursorText, cx, cursorY, 17);
    // Restores the translation and clip saved by pushState.
    g.popState(true);
  }

  public final void onMove(int key)
  {
    int count;
    int cursor = this.cursors[this.currentPage];

    // Game actions 1, 6 and 8 (up, down and fire in MIDP) become the key codes for 2, 8 and 5, so
    // both inputs share the cases below.
    switch (this.screen.toGameAction(key)) {
    case 1:
      key = 50; break;
    case 6:
      key = 56; break;
    case 8:
      key = 53; break;
    }
    switch (key)
    {
    // Key code 42, the star key, opens showAbout from any row.
    case 42:
      showAbout();
      return;
    case 50:
      cursor = cursor - 1; break;
    case 56:
      cursor = cursor + 1; break;
    case 53:
      // Fire or 5 selects the row just as the select action 7 does.
      onKey(7);
      return;
    }

    // Clamps to the listed rows, so the cursor stops at the first and last row rather than
    // wrapping.
    if (cursor < 0)
      cursor = 0;
    else if (cursor >= (count = countItems()))
      cursor = count - 1;
    this.cursors[this.currentPage] = (byte)cursor;
  }

  public final void handleBack()
  {
    switch (this.state) {
    case 0:
      // Choosing option 5 quits. Data is saved and sound stopped, each in its own try, so a
      // failure in one does not block notifyDestroyed.
      if (this.screen.showChoiceDialog(ZooResources.getString(161), ZooResources.getString(185), 6, 5, 34) == 5) {
        try {
          ZooMIDlet.saveGameData(); } catch (Throwable t) {
        }
        try {
          ZooResources.stopSound(0); } catch (Throwable t) {
        }
        ZooMIDlet.instance.notifyDestroyed();
        return;
      }
      applyStyle();
      break;
    case 2:
    case 3:
      // States 2 and 3 hand control back to the world by sending key 13, the goMenu config and
      // mode 0.
      Track.world.onKey(13);
      Track.world.setMenuConfig(GameScreen.goMenu);
      Track.world.mode = 0;
      applyStyle();
      return;
    case 1:
      // State 1 simply returns to the running game.
      resumeGame();
      applyStyle();
      return;
    }
  }

  public final void chooseZoo()
  {
    if (ZooMIDlet.runPlayLoop())
      ZooResources.stopSound(0);
  }

  public final void backToMainMenu() {
    if (this.screen.showChoiceDialog(ZooResources.getString(161), ZooResources.getString(184), 6, 5, 34) == 5) {
      // busy is raised while the old menu is replaced by a fresh main menu, and repaints are
      // flushed before and after the swap.
      this.screen.busy = true;
      this.screen.flushRepaints();
      MenuScreen menu = create(0);
      this.screen.removeItem(this);
      this.screen.pushItem(menu);
      this.screen.busy = false;
      this.screen.flushRepaints();
    }
  }

  public final void showInfo() {
    int target = GameScreen.levelThresholds[ZooMIDlet.currentKind][ZooMIDlet.currentLevel];
    int curScore = Track.world.score;
    // The text carries inline colour tags: the target in grey, a white label, then the score in
    // red while below target and green once it is reached.
    String msg = new StringBuffer().append(ZooResources.getString(118)).append(":\n#C0C0C0$").
      append(target).
      append("\n").toString();
    msg = new StringBuffer().append(msg).append("#FFFFFF").append(ZooResources.getString(125)).append(":\n").toString();

    msg = new StringBuffer().append(msg).append(target > curScore ? "#FF0000$" : "#00FF00$").append(curScore).toString();
    this.screen.showChoiceDialog(ZooResources.getString(227), msg, -1, 23, 34);
  }

  public final void resumeGame()
  {
    ZooResources.stopSound(0);
    this.screen.removeItem(this);
    this.screen.inGame = false;
    this.screen.pushItem(Track.world);
    // The world is fully invalidated so it redraws everything the menu covered.
    Track.world.invalidateAll();
  }

  public final void showAbout()
  {
    this.screen.showMessageDialog(ZooResources.getString(62), ZooResources.getString(234), 4, -1, -1);
  }

  public final void onKey(int act)
  {
    if (act == 25) return;

    // find the item index under the cursor on the current page
    int index = 0;
    int row = 0;
    int mask;
    for (mask = this.itemMasks[this.currentPage]; mask != 0; mask >>= 1) {
      // Stops on the set bit whose row equals the cursor; mask 0b10110 with cursor 1 gives index
      // 2.
      if (((mask & 0x1) != 0) && (row++ == this.cursors[this.currentPage])) {
        break;
      }
      index++;
    }
    // mask only reaches 0 when the cursor is beyond the listed rows, and then nothing happens.
    if (mask == 0) return;
    // Action 7 selects; every other action except 25 acts as back.
    if (act == 7)
    {
      // An item with its own mask is a sub-page, so the current page is pushed and the item
      // becomes the page.
      if (this.itemMasks[index] != 0) {
        this.pageStack[this.stackDepth++] = this.currentPage;
        this.currentPage = (byte)index;
        applyStyle();
        return;
      }

      switch (this.itemActions[index]) {
      case 7:
        resumeGame();
        return;
      case 11:
        ZooMIDlet.showCategory(0);
        return;
      case 12:
        ZooMIDlet.showCategory(1);
        return;
      case 13:
        ZooMIDlet.showCategory(2);
        return;
      case 6:
        ZooMIDlet.browseObjects();
        return;
      case 5:
        ZooMIDlet.browsePhotos();
        return;
      case 8:
        showInfo();
        return;
      case 10:
        backToMainMenu();
        return;
      case 14:
        ZooMIDlet.showSummary();
        return;
      case 0:
        chooseZoo();
        return;
      case 4:
        handleBack();
        return;
      case 17:
        // The text embeds the MIDlet-Version attribute from the application descriptor.
        String version = ZooMIDlet.instance.getAppProperty("MIDlet-Version");
        String aboutText = new StringBuffer().append(ZooResources.getString(232)).append(version).append(ZooResources.getString(233)).toString();
        this.screen.showMessageDialog(ZooResources.getString(61), aboutText, 4, -1, -1);
        return;
      case 21:
        this.screen.showMessageDialog(ZooResources.getString(7), ZooResources.getString(235), 4, -1, -1);
        return;
      case 22:
        showAbout();
        return;
      case 19:
        // Flips soundFlag between 0 and 1 and stops or starts sound 0 to match.
        ZooMIDlet.soundFlag ^= 1;
        if (ZooMIDlet.soundFlag == 0)
          ZooResources.stopSound(0);
        else
          ZooResources.playSound(0);
        return;
      case 15:
        // entered code
        String code = ZooMIDlet.askText(ZooResources.getString(63), ZooResources.getString(228), "");
        // An empty answer changes nothing and shows no message.
        if (code.length() == 0) return;
        boolean ok = false;

        // Each recognised code changes lock masks or the current world and then sets ok; compareTo
        // returning 0 means an exact match.
        if (code.compareTo("centralon") == 0) {
          // Clears bit 1 of kindLockMask. The next two codes clear bit 2, and the second of them
          // also zeroes zooLockMasks[2].
          ZooMIDlet.kindLockMask &= ~(1 << 1);
          ok = true;
        }
        else if (code.compareTo("zooty2go") == 0) {
          ZooMIDlet.kindLockMask &= ~(1 << 2);
          ok = true;
        }
        else if (code.compareTo("getithere") == 0) {
          ZooMIDlet.kindLockMask &= ~(1 << 2);
          ZooMIDlet.zooLockMasks[2] = 0;
          ok = true;
        }
        else if ((code.compareTo("Nhfdrf") == 0) && 
          (Track.world != null)) {
          GameScreen game = Track.world;
          for (int i = 0; i < Track.world.tileIndices.length; i++) {
            game.tileIndices[i] = 0;
          }
          game.cellCounts[0] = game.totalCells;
          for (int i = 1; i < game.cellCounts.length; i++) {
            game.cellCounts[i] = 0;
          }
          ok = true;
        }
        else if (code.compareTo("Jnrhjq") == 0) {
          ZooMIDlet.kindLockMask = 0;
          ZooMIDlet.zooLockMasks[0] = ZooMIDlet.zooLockMasks[1] = ZooMIDlet.zooLockMasks[2] = 0;
          ok = true;
        }
        else if (code.compareTo("Gjkexb") == 0) {
          Track.world.lastScore = 0;
          // Leaves the score 10 short of the current level's threshold.
          Track.world.score = (GameScreen.levelThresholds[ZooMIDlet.currentKind][ZooMIDlet.currentLevel] - 10);
          ok = true;
        }

        // Only a recognised code saves data; both outcomes end in a dialog showing string 230 or
        // 231.
        if (ok) {
          ZooMIDlet.saveGameData();
          this.screen.showChoiceDialog(null, ZooResources.getString(230), -1, 23, -1);
          return;
        }
        this.screen.showChoiceDialog(null, ZooResources.getString(231), -1, 23, -1);

        return;
      case 18:
        ZooMIDlet.resetAllData();
        return;
      case 20:
        // Flips vibrateFlag between 0 and 1.
        ZooMIDlet.vibrateFlag ^= 1;
        return;
      case 23:
        // On success, kind 0 and level 1 become current, the world is reset and a new GameScreen
        // replaces the menu; a failed loadSavedGame is ignored.
        if (ZooMIDlet.confirmPurchase(0, 1)) {
          ZooMIDlet.currentKind = 0;
          ZooMIDlet.currentLevel = 1;
          this.screen.inGame = false;
          Track.world.resetState();
          GameScreen game = new GameScreen();
          try {
            ZooMIDlet.loadSavedGame(game);
          }
          catch (Exception e) {
          }
          ZooResources.stopSound(0);
          this.screen.removeItem(this);
          this.screen.pushItem(game);
        }
        return;
      }

      // Actions 24 to 38 go to the world, which receives the cursor row rather than the item
      // index.
      if ((this.itemActions[index] < 24) || (this.itemActions[index] > 38))
        return;
      Track.world.menuSelection = this.cursors[this.currentPage];
      Track.world.runMenuAction();
      return;
    }if (this.stackDepth > 0) {
      // Back first pops to the previous page; only at the root does it fall through to handleBack.
      this.currentPage = this.pageStack[--this.stackDepth];
      applyStyle();
      return;
    }

    handleBack();
  }

  public final void onShow()
  {
    // Only the main menu has a world scene to notify.
    if (this.state == 0)
      Track.world.onShow();
  }
}
