/*
 * Drives the first zoo through its building tools with key presses and checks the game's counters,
 * mode and money after each step. One GameScreen is entered once in enterZoo and shared by every
 * test. The tests run in name order, t1 to t9, so each starts from the state the earlier ones
 * left. freezeEarnings is called before each test that compares money exactly, and price reads a
 * price from the sprite registry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuildTest {
  /**
   * Set once before any test and never re-entered, so objects, counts and money carry over from
   * test to test.
   */
  private static GameScreen zoo;

  @BeforeClass
  public static void enterZoo() {
    Phone.startToMenu();
    zoo = ZooDriver.enterFirstZoo();
  }

  /** Stops the animals' earnings so that a price shows exactly in the money. */
  private static void freezeEarnings() {
    // Walks the visitors through nextVisitor; a next happiness time of Long.MAX_VALUE is never
    // reached, so no visitor earns while money is compared.
    for (Visitor v = zoo.firstVisitor; v != null; v = v.nextVisitor) {
      v.happinessInterval = 600000;
      v.nextHappinessTime = Long.MAX_VALUE;
    }
    // Gives the game's thread time to see the new values before the caller reads zoo.score.
    Phone.sleep(200);
  }

  private static int price(int registryIndex) {
    // The price is the upper 16 bits of property 15, so a property of 0x01F40000 gives 0x01F4,
    // that is 500.
    return ResourceSprite.registry[registryIndex].getProperty(15) >> 16;
  }

  @Test
  public void t1_placingAnAnimalChargesItsPriceAndGivesItAFreeName() {
    int money = zoo.score;
    ZooDriver.tool(0);
    assertEquals(0, Phone.waitForChoice().selectedIndex);
    Phone.press(Phone.FIRE);
    Phone.waitForItem(GameScreen.class);
    // Confirming the choice puts the zoo in mode 2, and putting the animal down returns it to mode
    // 0.
    assertEquals(2, zoo.mode);
    assertTrue(ZooDriver.putDown(2));
    assertEquals(0, zoo.mode);
    // typeCounts is indexed by registry index, the same index 1 whose price is taken below.
    assertEquals(1, zoo.typeCounts[1]);
    assertEquals("Bengal tiger 1", zoo.firstVisitor.label);
    // Earnings are not frozen here, so up to 200 earned during the test is allowed on top of the
    // price.
    assertTrue(zoo.score <= money - price(1) + 200);
  }

  @Test
  public void t2_aPlantIsPlacedAgainUntilBackAndNotOnATakenTile() {
    int plants = zoo.countKindOf(2);
    ZooDriver.tool(2);
    Phone.waitForChoice();
    Phone.press(Phone.FIRE);
    Phone.waitForItem(GameScreen.class);
    assertTrue(ZooDriver.putDown(2));
    assertEquals(plants + 1, zoo.countKindOf(2));
    // Unlike the animal, a plant leaves the zoo in mode 2 with a focus ready for the next one.
    assertEquals(2, zoo.mode);
    Track next = zoo.focus;
    assertNotNull(next);
    // A second press of 5 on the same spot must not add a plant; the focus then has state -3.
    Phone.press('5');
    assertEquals("the tile of the plant just placed is taken", -3, next.state);
    assertEquals(plants + 1, zoo.countKindOf(2));
    Phone.press(Phone.SOFT_LEFT);
    assertEquals(0, zoo.mode);
  }

  @Test
  public void t3_aPlacedPlantIsPickedUpPutBackAndRemovedAfterAsking() {
    // Takes the first object whose profile type is 2; the loop assumes such a plant exists.
    Track plant = zoo.firstObject;
    while (plant.profile.type != 2)
      plant = plant.next;
    ZooDriver.pointAt(plant);
    assertEquals(14, zoo.rightCommand);
    int plants = zoo.countKindOf(2);
    // With the plant under the cursor the right soft key picks it up: mode 3, and it no longer
    // counts.
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(3, zoo.mode);
    assertEquals(plants - 1, zoo.countKindOf(2));
    // The left soft key sets it back, restoring the count and mode 0.
    Phone.press(Phone.SOFT_LEFT);
    assertEquals(0, zoo.mode);
    assertEquals(plants, zoo.countKindOf(2));

    ZooDriver.pointAt(plant);
    Phone.press(Phone.SOFT_RIGHT);
    // After picking it up again, twelve presses of LEFT change the right command to 9, which asks
    // with dialog 183.
    Phone.press(Phone.LEFT, 12);
    assertEquals(9, zoo.rightCommand);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitForText(ZooResources.getString(183));
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForItem(GameScreen.class);
    // Confirming makes the plant the sinking object and drops it from the count.
    assertSame(plant, zoo.sinkingObject);
    assertEquals(plants - 1, zoo.countKindOf(2));
    assertEquals(0, zoo.mode);
  }

  @Test
  public void t4_paintingTerrainChangesCellsAndCostsItsPrice() {
    freezeEarnings();
    int money = zoo.score;
    int lush = zoo.cellCounts[0];
    ZooDriver.tool(1);
    Phone.waitForChoice();
    Phone.press(Phone.FIRE);
    Phone.waitForItem(GameScreen.class);
    assertEquals(1, zoo.mode);
    // selectedKind 0 is the terrain whose cell count and cost are checked.
    assertEquals(0, zoo.selectedKind);
    Phone.press(Phone.RIGHT, 12);
    Phone.press('5');
    // One press of 5 must change at least one and at most four cells to kind 0.
    assertTrue(zoo.cellCounts[0] > lush && zoo.cellCounts[0] <= lush + 4);
    // The cost comes from GameScreen.costs by kind, not from the registry price.
    assertEquals(money - GameScreen.costs[0], zoo.score);
    Phone.press(Phone.SOFT_LEFT);
    assertEquals(0, zoo.mode);
  }

  @Test
  public void t5_bathingRaisesCleanlinessAndWaitsForItsPause() {
    ZooDriver.tool(4);
    Phone.waitForChoice();
    Phone.press(Phone.FIRE);
    Phone.waitForItem(GameScreen.class);
    assertEquals(4, zoo.mode);
    // In mode 4 the anchor is taken as the animal to bathe.
    Visitor tiger = (Visitor)zoo.anchor;
    // Starting need 2 at 50 makes the rise visible: one bath brings it to 80.
    tiger.needs[2] = 50;
    Phone.press(Phone.RIGHT);
    Phone.press('5');
    assertEquals(80, tiger.needs[2]);
    assertTrue(tiger.batheUntil > System.currentTimeMillis());
    // While batheUntil is still ahead, a second press leaves need 2 at 80.
    Phone.press('5');
    assertEquals(80, tiger.needs[2]);
    Phone.press(Phone.SOFT_LEFT);
    assertEquals(0, zoo.mode);
  }

  @Test
  public void t6_fencesAreAllReplacedAtTheirPrice() {
    freezeEarnings();
    int money = zoo.score;
    ZooDriver.tool(3);
    Phone.waitForChoice();
    Phone.press(Phone.FIRE);
    Phone.waitForItem(GameScreen.class);
    // Replacement happens over time, so the test polls up to ten seconds for 40 tracks of type 18
    // and mode 0.
    Phone.waitFor("the fences to be replaced", 10000, new Phone.Condition() {
      public boolean holds() {
        return zoo.typeCounts[18] == 40 && zoo.mode == 0;
      }
    });
    assertEquals(0, zoo.typeCounts[19]);
    // None of type 19 is left, and money fell by 40 prices of type 18, e.g. 40 × 25 = 1000 for a
    // price of 25.
    assertEquals(money - 40 * price(18), zoo.score);
  }

  @Test
  public void t7_onlyOneOfEachFood() {
    assertTrue(ZooDriver.place(5));
    // The food is counted under registry index 25.
    assertEquals(1, zoo.typeCounts[25]);
    ZooDriver.tool(5);
    Phone.waitForChoice();
    Phone.press(Phone.FIRE);
    // Choosing the same food again shows dialog 187 instead of placing, and the count stays 1.
    Phone.waitForText(ZooResources.getString(187));
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForItem(GameScreen.class);
    assertEquals(1, zoo.typeCounts[25]);
  }

  @Test
  public void t8_cleaningRemovesTheDroppingsUnderTheHand() {
    ZooDriver.tool(6);
    assertEquals(5, zoo.mode);
    // Builds a track with profile sprites[0][0] and puts it at the map point under the cursor.
    Track dropping = new Track();
    dropping.profile = ZooResources.sprites[0][0];
    dropping.reset();
    zoo.screenToMap(zoo.cursorPos, dropping.position);
    zoo.addObject(dropping);
    // The game sees what lies under the hand on its own thread, so the test waits for right
    // command 16.
    Phone.waitFor("the droppings under the hand", 5000, new Phone.Condition() {
      public boolean holds() {
        return zoo.rightCommand == 16;
      }
    });
    // The hint ends with the count in parentheses, (1) before pressing 5 and (0) after.
    assertTrue(zoo.hint.endsWith("(1)"));
    Phone.press('5');
    assertEquals(0, zoo.typeCounts[0]);
    assertTrue(zoo.hint.endsWith("(0)"));
    Phone.press(Phone.SOFT_LEFT);
    assertEquals(0, zoo.mode);
  }

  @Test
  public void t9_aZooHoldsFourAnimalsAtMost() {
    // Adds animals until four of kind 1 exist, each time moving one step right in the choice
    // before confirming.
    while (zoo.countKindOf(1) < 4) {
      ZooDriver.tool(0);
      Phone.waitForChoice();
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.FIRE);
      Phone.waitForItem(GameScreen.class);
      assertTrue(ZooDriver.putDown(2));
    }
    ZooDriver.tool(0);
    // With four animals, tool 0 shows dialog 173 instead of the choice, and no animal is added.
    Phone.waitForText(ZooResources.getString(173));
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForItem(GameScreen.class);
    assertEquals(4, zoo.countKindOf(1));
    assertFalse(zoo.mode == 2);
  }
}
