/*
 * Drives the tutorial step by step, doing what each guide text asks. Each next call waits for one
 * guide string, dismisses it with the left soft key and waits for the zoo to show again. Along the
 * way it places one item, paints cells of kind 4 and checks the zoo's mode and counters. It ends
 * in the in-game menu, where items with action 8 must be masked out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TutorialTest {
  @BeforeClass
  public static void startPhone() {
    Phone.startToMenu();
  }

  /**
   * The step is the string id of the guide text; the wait fails if that text never appears.
   */
  private static void next(int step) {
    Phone.waitForText(ZooResources.getString(step));
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForItem(GameScreen.class);
  }

  @Test
  public void theGuideMovesOnAsThePlayerDoesWhatItAsksAndStopsIntoTheMenu() {
    Phone.press(Phone.UP, 10);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitForText(ZooResources.getString(201));
    Phone.press(Phone.SOFT_LEFT);
    next(202);
    next(203);
    next(204);
    GameScreen zoo = Track.world;
    assertEquals(0, ZooMIDlet.currentKind);
    assertEquals(1, ZooMIDlet.currentLevel);
    assertEquals(GameScreen.tutorialTiles[0], zoo.tileIndices[0]);
    // Bit 2 of flags must be set once the tutorial zoo is shown.
    assertEquals(2, zoo.flags & 2);

    Phone.press('5');
    Phone.waitForChoice();
    Phone.press(Phone.FIRE);
    next(205);
    next(206);
    // putDown(2) keeps pressing 5 and moving over tiles until the held object is placed.
    ZooDriver.putDown(2);
    assertEquals(1, zoo.typeCounts[1]);
    next(207);
    next(208);

    Phone.press('0');
    Phone.press(Phone.DOWN);
    Phone.press('5');
    Phone.waitForChoice();
    Phone.press(Phone.RIGHT, 3);
    Phone.press(Phone.FIRE);
    next(210);
    assertEquals(1, zoo.mode);
    assertEquals(4, zoo.selectedKind);
    int water = zoo.cellCounts[4];
    Phone.press('5');
    assertTrue(zoo.cellCounts[4] > water);
    // A second patch is laid only when the first press left fewer than seven cells of kind 4.
    if (zoo.cellCounts[4] < 7) {
      Phone.press(Phone.DOWN, 2);
      Phone.press('5');
    }
    next(211);
    assertEquals(0, zoo.mode);

    Phone.waitForText(ZooResources.getString(212));
    Phone.press(Phone.SOFT_RIGHT);
    MenuScreen menu = (MenuScreen)Phone.waitForItem(MenuScreen.class);
    assertEquals(1, menu.state);
    // Starting at 1, each item whose action is 8 must have its bit i clear in itemMasks[0].
    for (int i = 1; i < menu.itemActions.length; i++)
      if (menu.itemActions[i] == 8)
        assertEquals("zoo info is hidden in the tutorial", 0, menu.itemMasks[0] & (1 << i));
  }
}
