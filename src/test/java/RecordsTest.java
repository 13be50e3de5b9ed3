/*
 * Follows one zoo's value from play into saved data and menus. It sets the first zoo's score,
 * leaves to the main menu and finds it in zooScores[0][2]. It then checks the value in two menu
 * lists and reloads the saved data to see the value restored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordsTest {
  @BeforeClass
  public static void startPhone() {
    Phone.startToMenu();
  }

  @Test
  public void aZoosSavedValueShowsInItsKindsListAndInTheTotals() {
    GameScreen zoo = ZooDriver.enterFirstZoo();
    zoo.score = 12345;
    ZooDriver.leaveToMainMenu();
    assertEquals(12345, ZooMIDlet.zooScores[0][2]);

    Phone.press(Phone.UP, 10);
    Phone.press(Phone.DOWN, 2);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    ItemGrid zoos = Phone.waitForChoice();
    assertEquals(ZooResources.getString(239), ((Screen)ZooMIDlet.canvas.currentItem).name);
    assertEquals(3, zoos.items.length);
    Phone.waitForText(ZooResources.getString(238) + ": $12345");
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitForItem(MenuScreen.class);

    Phone.press(Phone.DOWN, 3);
    Phone.press(Phone.FIRE);
    ItemGrid kinds = Phone.waitForChoice();
    assertEquals(3, kinds.items.length);
    Phone.waitForText(ZooResources.getString(237) + ": $12345");
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitForItem(MenuScreen.class);

    // Zeroing the value in memory means only loadGameData, reading the saved data, can bring back
    // 12345.
    ZooMIDlet.zooScores[0][2] = 0;
    ZooMIDlet.loadGameData();
    assertEquals(12345, ZooMIDlet.zooScores[0][2]);
    // The reload must also rebuild the first kind's total and the overall total from the saved
    // value.
    assertEquals(12345, ZooMIDlet.categoryTotals[0]);
    assertTrue(ZooMIDlet.totalScore == 12345);
  }
}
