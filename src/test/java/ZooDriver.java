import static org.junit.Assert.assertEquals;

/** Takes the player from the main menu into a zoo and out again, and works the zoo's tools. */
public final class ZooDriver {
  private ZooDriver() {
  }

  /** From a menu: the item on the row (Play, or Change zoo in the zoo), the first kind, and its zoo map; its first zoo's details, shown once, are declined. */
  public static GameScreen openSavannaMap(int row) {
    // Ten presses up reach the top row, so the DOWN count alone picks the item.
    Phone.press(Phone.UP, 10);
    Phone.press(Phone.DOWN, row);
    Phone.press(Phone.FIRE);
    Phone.waitForText(ZooResources.getString(242));
    Phone.press(Phone.FIRE);
    // Done when the map (mode 10) is idle and either shown with no hint pending, or covered by the
    // dialog holding string 201.
    Phone.waitFor("the zoo map", 20000, new Phone.Condition() {
      public boolean holds() {
        GameScreen map = Track.world;
        String shown = Phone.dialogText();
        return map.mode == 10 && Phone.idle() && !ZooMIDlet.canvas.busy
          && (ZooMIDlet.canvas.currentItem == map && !map.hintPending || shown != null && shown.indexOf(ZooResources.getString(201)) >= 0);
      }
    });
    GameScreen map = Track.world;
    // The dialog is still on top, so the right soft key declines it.
    if (ZooMIDlet.canvas.currentItem != map) {
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForItem(GameScreen.class);
    }
    return map;
  }

  /** From the main menu into the first zoo of the first kind after the tutorial. */
  public static GameScreen enterFirstZoo() {
    GameScreen map = openSavannaMap(0);
    Phone.press(Phone.RIGHT);
    assertEquals(2, map.anchor.cooldown);
    Phone.press('5');
    Phone.waitForText(ZooResources.getString(201));
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitFor("the zoo", 20000, new Phone.Condition() {
      public boolean holds() {
        return ZooMIDlet.canvas.currentItem == Track.world && Track.world.mode == 0 && !ZooMIDlet.canvas.busy && Phone.idle();
      }
    });
    Phone.sleep(500);
    return Track.world;
  }

  /** Closes the zoo's side menu if it is open and leaves the zoo for the in-game menu. */
  public static MenuScreen leaveZoo() {
    // Bit 2 of flags marks the side menu as open; the first press closes it, the next leaves the
    // zoo.
    if ((Track.world.flags & 2) != 0)
      Phone.press(Phone.SOFT_LEFT);
    Phone.press(Phone.SOFT_LEFT);
    return (MenuScreen)Phone.waitForItem(MenuScreen.class);
  }

  /** From the zoo back to the main menu over the demo zoo. */
  public static MenuScreen leaveToMainMenu() {
    MenuScreen inGame = leaveZoo();
    assertEquals(1, inGame.state);
    Phone.press(Phone.DOWN, 5);
    Phone.press(Phone.FIRE);
    Phone.waitForText(ZooResources.getString(184));
    Phone.press(Phone.SOFT_LEFT);
    MenuScreen menu = (MenuScreen)Phone.waitForItem(MenuScreen.class);
    assertEquals(0, menu.state);
    return menu;
  }

  /** Runs an item of the zoo's side menu: 0 add animal, 1 terrain, 2 plants, 3 fences, 4 animal list, 5 food, 6 clean, 7 photo. */
  public static void tool(int item) {
    GameScreen zoo = Track.world;
    // The side menu needs mode 0 and bit 2 set; a first '0' may only bring back mode 0, so a
    // second one opens the menu.
    if (zoo.mode != 0 || (zoo.flags & 2) == 0) {
      Phone.press('0');
      if ((zoo.flags & 2) == 0)
        Phone.press('0');
    }
    // The menu has two columns of four: LEFT and four UPs reach item 0, RIGHT picks the second
    // column, and item & 3 gives the row. Item 6: RIGHT, then DOWN 2.
    Phone.press(Phone.LEFT);
    Phone.press(Phone.UP, 4);
    if (item >= 4)
      Phone.press(Phone.RIGHT);
    Phone.press(Phone.DOWN, item & 3);
    assertEquals(item, zoo.menuSelection);
    Phone.press('5');
  }

  /** Chooses the first thing a side menu item offers and puts it down; returns whether it was. */
  public static boolean place(int item) {
    tool(item);
    Phone.waitForChoice();
    Phone.press(Phone.FIRE);
    Phone.waitForItem(GameScreen.class);
    return putDown(2);
  }

  /** Moves the hand over the object until the zoo has it in focus. */
  public static void pointAt(Track object) {
    GameScreen zoo = Track.world;
    // At most 40 steps. bounds holds left, top, right, bottom. Inside the box, the loop waits for
    // focus, since the object may move.
    for (int i = 0; i < 40 && zoo.focus != object; i++) {
      short[] bounds = object.getOutline();
      int x = zoo.cursorPos[0], y = zoo.cursorPos[1];
      if (x < bounds[0])
        Phone.press(Phone.RIGHT);
      else if (x > bounds[2])
        Phone.press(Phone.LEFT);
      else if (y < bounds[1])
        Phone.press(Phone.DOWN);
      else if (y > bounds[3])
        Phone.press(Phone.UP);
      else
        Phone.sleep(300);
    }
    assertEquals(object, zoo.focus);
  }

  /** Presses 5 until what the hand holds is put down, trying other tiles; returns whether it was. */
  public static boolean putDown(int mode) {
    GameScreen zoo = Track.world;
    int[] moves = {Phone.DOWN, Phone.RIGHT, Phone.UP, Phone.LEFT};
    int count = zoo.objectCount;
    // Up to 16 tries. It stops once the mode changes or the object count does. The step after each
    // failed press grows by one every two turns: down 1, right 1, up 2, left 2, down 3 and so on.
    for (int i = 0; zoo.mode == mode && zoo.objectCount == count && i < 16; i++) {
      Phone.press('5');
      if (zoo.mode == mode && zoo.objectCount == count)
        Phone.press(moves[i % 4], 1 + i / 2);
    }
    // Success is judged only by a change in objectCount.
    return zoo.objectCount != count;
  }
}
