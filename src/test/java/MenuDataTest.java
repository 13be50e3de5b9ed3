/*
 * Checks the menu tables without pressing keys: from a menu's first page every action its jobs
 * need is reached through pages and has a non-empty label, and each soft key with a label id has a
 * label.
 */
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuDataTest {
  private static MenuScreen main;

  @BeforeClass
  public static void startPhone() {
    main = Phone.startToMenu();
  }

  /** Every action of the menu's jobs is on a page reachable from the first, with a label. */
  private static void assertReachable(MenuScreen menu, int[] actions) {
    // Breadth-first walk: entry 0 is the first page, and an entry with a non-zero mask is a page
    // whose bits mark the entries it shows, e.g. mask 0b1010 on page 0 reaches entries 1 and 3.
    boolean[] reached = new boolean[menu.itemActions.length];
    int[] pages = new int[menu.itemActions.length];
    int count = 1;
    for (int p = 0; p < count; p++) {
      int mask = menu.itemMasks[pages[p]];
      for (int i = 1; i < menu.itemActions.length; i++) {
        if ((mask & (1 << i)) != 0 && !reached[i]) {
          reached[i] = true;
          if (menu.itemMasks[i] != 0)
            pages[count++] = i;
        }
      }
    }
    for (int a = 0; a < actions.length; a++) {
      boolean found = false;
      for (int i = 1; i < menu.itemActions.length; i++) {
        // Only entries with mask 0 count as actions, since the others are pages.
        if (reached[i] && menu.itemMasks[i] == 0 && menu.itemActions[i] == actions[a]) {
          String label = ZooResources.getString(menu.labelIds[i]);
          assertTrue("label of action " + actions[a], label != null && label.length() > 0);
          found = true;
        }
      }
      assertTrue("menu " + menu.state + " reaches action " + actions[a], found);
    }
  }

  @Test
  public void theMainMenuReachesEveryActionOfItsJobs() {
    assertReachable(main, new int[] {0, 23, 11, 12, 13, 14, 5, 6, 19, 15, 18, 21, 17, 22, 4});
  }

  @Test
  public void theInGameMenuReachesEveryActionOfItsJobs() {
    assertReachable(MenuScreen.create(1), new int[] {7, 8, 0, 19, 21, 10});
  }

  @Test
  public void theSoundItemIsCompletedByItsStateAndTheSoftKeysHaveLabels() {
    assertTrue(ZooResources.getString(39).length() > 0 && ZooResources.getString(40).length() > 0);
    // Starts at 2 and skips commands whose label id is negative.
    for (int i = 2; i < ZooResources.commandLabelIds.length; i++)
      if (ZooResources.commandLabelIds[i] >= 0)
        assertTrue("soft key " + i, GameCanvas.commands[i].getLabel().length() > 0);
  }
}
