/*
 * Checks an animal's needs, eating, mood, the level target and a fight in the first zoo. One
 * tiger, placed in enterZooWithATiger, is shared by all tests, which run in name order. Rather
 * than pressing keys, the tests set fields of the tiger and zoo to force a state, then wait for
 * the game's thread to act on it. placeFood puts down food and checks that it became the first
 * object, of registry index 25.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifeTest {
  private static GameScreen zoo;
  private static Visitor tiger;

  @BeforeClass
  public static void enterZooWithATiger() {
    Phone.startToMenu();
    zoo = ZooDriver.enterFirstZoo();
    assertTrue(ZooDriver.place(0));
    tiger = zoo.firstVisitor;
  }

  private static Track placeFood() {
    assertTrue(ZooDriver.place(5));
    Track food = zoo.firstObject;
    assertEquals(25, food.profile.registryIndex);
    return food;
  }

  @Test
  public void t1_aNeedFallsWithTimeAndALowNeedIsTold() {
    // Need 0 at 49 with both ready times at 0 is due at once; it must fall to 48 and bring a
    // dialog of the label followed by string 168.
    tiger.needs[0] = 49;
    tiger.readyTimes[0][0] = 0;
    tiger.readyTimes[0][1] = 0;
    Phone.waitForText(tiger.label + ZooResources.getString(168));
    assertEquals(48, tiger.needs[0]);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForItem(GameScreen.class);
  }

  @Test
  public void t2_aHungryAnimalEatsItsFoodUntilItIsGone() {
    Track food = placeFood();
    // readyTimes[0][0] at Long.MAX_VALUE keeps need 0 from falling, so only eating changes it from
    // 60.
    food.cooldown = 12;
    tiger.needs[0] = 60;
    tiger.readyTimes[0][0] = Long.MAX_VALUE;
    Phone.waitFor("the tiger to eat up its food", 90000, new Phone.Condition() {
      public boolean holds() {
        // Whenever the tiger's action is 0 its deadline is cleared, so the game picks its next
        // action at once during the 90-second wait.
        if (tiger.action == 0)
          tiger.actionDeadline = 0;
        return zoo.typeCounts[25] == 0;
      }
    });
    // Eating lifts need 0 from 60 to at least 70 and sets a dropping time.
    assertTrue(tiger.needs[0] >= 70);
    assertTrue(tiger.droppingTime != Long.MAX_VALUE);
  }

  @Test
  public void t3_theMoodBarIsTheMeanOfTheAnimalsAndWarnsBelowTwenty() {
    final int money = zoo.score;
    // Happiness 99 with next happiness time 0 makes an earning due now; the test waits for at
    // least 200 more money.
    tiger.stats[0] = 99;
    tiger.nextHappinessTime = 0;
    Phone.waitFor("a happy animal to earn money", 10000, new Phone.Condition() {
      public boolean holds() {
        return zoo.score >= money + 200;
      }
    });
    // Earnings are then stopped and happiness set to 60; with one animal the average must equal
    // it.
    tiger.happinessInterval = 600000;
    tiger.nextHappinessTime = Long.MAX_VALUE;
    tiger.stats[0] = 60;
    Phone.waitFor("the mood bar", 5000, new Phone.Condition() {
      public boolean holds() {
        return zoo.averageHappiness == 60;
      }
    });
    // At 10 the warning dialog 182 shows and the average reads 10.
    tiger.stats[0] = 10;
    Phone.waitForText(ZooResources.getString(182));
    assertEquals(10, zoo.averageHappiness);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForItem(GameScreen.class);
  }

  @Test
  public void t4_reachingTheTargetOpensTheNextZooAndIsSaved() throws Exception {
    // Bit 3 of the first zoo lock mask is set before the target is reached.
    assertTrue((ZooMIDlet.zooLockMasks[0] & (1 << 3)) != 0);
    // A score equal to the level's threshold brings the dialog naming the next animal and zoo and
    // clears bit 3.
    zoo.score = GameScreen.levelThresholds[0][2];
    Phone.waitForText(ZooResources.getString(175) + "Chimpanzee" + ZooResources.getString(176) + "Zoo 2!");
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForItem(GameScreen.class);
    assertEquals(0, ZooMIDlet.zooLockMasks[0] & (1 << 3));

    RmsStream saved = new RmsStream();
    assertTrue(saved.openRecord("gamedata", 1));
    // In the gamedata record the zoo lock bytes follow five bytes, and the saved first one has bit
    // 3 clear too.
    for (int i = 0; i < 5; i++)
      saved.readByte();
    byte[] zoos = new byte[3];
    saved.readBytes(zoos);
    assertEquals(0, zoos[0] & (1 << 3));
  }

  @Test
  public void t5_anAnimalBesideAStrongerFoeLeavesItAndGoesOn() {
    Visitor chimp = new Visitor();
    chimp.profile = ResourceSprite.registry[3];
    // The chimp is put at the centre of the cell under the cursor: clearing the low 8 bits and
    // adding 128 turns 0x0345 into 0x0380.
    zoo.screenToMap(zoo.cursorPos, chimp.position);
    chimp.position[0] = (short)((chimp.position[0] & -256) + 128);
    chimp.position[1] = (short)((chimp.position[1] & -256) + 128);
    chimp.reset();
    zoo.addObject(chimp);
    // The two become each other's foes, and the tiger is put straight into action 9, substate 4,
    // with its goal at its own position and an expired deadline.
    tiger.cooldown = 50;
    chimp.cooldown = 60;
    chimp.foe = tiger;
    tiger.foe = chimp;
    tiger.goalPos[0] = tiger.position[0];
    tiger.goalPos[1] = tiger.position[1];
    tiger.stateDeadline = 0;
    tiger.subState = 4;
    tiger.action = 9;
    // The tiger must leave action 9 within 15 seconds while keeping the chimp as its foe.
    Phone.waitFor("the tiger to leave its foe", 15000, new Phone.Condition() {
      public boolean holds() {
        return tiger.action != 9;
      }
    });
    assertSame(chimp, tiger.foe);
  }
}
