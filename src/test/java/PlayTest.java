/*
 * Plays through choosing and entering zoos from the main menu: a locked kind and a locked zoo, a
 * new zoo, a zoo left and entered again, backing out of the zoo map, and hiding and exiting the
 * game. The tests run in name order on one phone, and the menu field is refreshed whenever a test
 * leaves to the main menu. t4 and t5 start inside the zoo left by the test before, held in
 * Track.world.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
  private static MenuScreen menu;

  @BeforeClass
  public static void startPhone() {
    menu = Phone.startToMenu();
  }

  @Test
  public void t1_aLockedKindAndALockedZooAreRefused() {
    // Row 0 opens dialog 242; its second row is locked, giving dialog 199 and then 243, and the
    // right soft key returns to the same menu.
    Phone.press(Phone.UP, 10);
    Phone.press(Phone.FIRE);
    Phone.waitForText(ZooResources.getString(242));
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitForText(ZooResources.getString(199));
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForText(ZooResources.getString(243));
    Phone.press(Phone.SOFT_RIGHT);
    assertSame(menu, Phone.waitForItem(MenuScreen.class));

    GameScreen map = ZooDriver.openSavannaMap(0);
    // After one step down the anchor's cooldown reads 4, and pressing 5 there shows lock dialog
    // 199.
    Phone.press(Phone.DOWN);
    assertEquals(4, map.anchor.cooldown);
    Phone.press('5');
    Phone.waitForText(ZooResources.getString(199));
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForItem(GameScreen.class);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForText(ZooResources.getString(242));
    Phone.press(Phone.SOFT_RIGHT);
    assertSame(menu, Phone.waitForItem(MenuScreen.class));
  }

  @Test
  public void t2_aZooNeverPlayedStartsNew() {
    GameScreen zoo = ZooDriver.enterFirstZoo();
    // A never-played zoo is kind 0, level 2, with the level's starting score, 40 fences of the
    // level's type, plants and bit 1 of flags set.
    assertEquals(0, ZooMIDlet.currentKind);
    assertEquals(2, ZooMIDlet.currentLevel);
    assertEquals(GameScreen.levelScores[0][2], zoo.score);
    assertEquals(40, zoo.typeCounts[GameScreen.levelFences[0][2]]);
    assertTrue(zoo.countKindOf(2) > 0);
    assertEquals(2, zoo.flags & 2);
    menu = ZooDriver.leaveToMainMenu();
  }

  @Test
  public void t3_aZooComesBackAsItWasLeft() throws Exception {
    GameScreen zoo = ZooDriver.enterFirstZoo();
    assertTrue(ZooDriver.place(0));
    assertEquals(0, zoo.mode);
    Visitor tiger = zoo.firstVisitor;
    assertEquals("Bengal tiger 1", tiger.label);
    int plants = zoo.countKindOf(2);

    // A new name and needs are set so their return after leaving can be checked.
    tiger.label = "Shere Khan";
    tiger.needs[0] = 61;
    tiger.needs[3] = 77;
    ZooDriver.leaveZoo();
    // Leaving stores the zoo's score in zooScores.
    int money = ZooMIDlet.zooScores[0][2];
    assertEquals(zoo.score, money);

    // FIRE returns to the same zoo object; after leaving to the main menu its mode is 9.
    Phone.press(Phone.FIRE);
    assertSame(zoo, Phone.waitForItem(GameScreen.class));
    assertEquals(0, zoo.mode);
    menu = ZooDriver.leaveToMainMenu();
    assertEquals(9, Track.world.mode);

    zoo = ZooDriver.enterFirstZoo();
    assertEquals(money, zoo.lastScore);
    assertEquals(plants, zoo.countKindOf(2));
    tiger = zoo.firstVisitor;
    assertEquals("Shere Khan", tiger.label);
    assertTrue(tiger.nextVisitor == null);
    // Needs may fall by one while the zoo is left, so each is checked in a range.
    assertTrue(tiger.needs[0] >= 60 && tiger.needs[0] <= 61);
    assertTrue(tiger.needs[3] >= 76 && tiger.needs[3] <= 77);
  }

  @Test
  public void t4_backingOutOfChangeZooKeepsTheZooPlayed() {
    GameScreen zoo = Track.world;
    MenuScreen inGame = ZooDriver.leaveZoo();
    // Opening the map and backing out through dialog 242 returns to the same in-game menu and
    // world.
    ZooDriver.openSavannaMap(2);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForText(ZooResources.getString(242));
    Phone.press(Phone.SOFT_RIGHT);
    assertSame(inGame, Phone.waitForItem(MenuScreen.class));
    assertSame(zoo, Track.world);

    Phone.press(Phone.UP, 10);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    // Row 1 of the in-game menu shows the level threshold after a dollar sign.
    Phone.waitForText("$" + GameScreen.levelThresholds[0][2]);
    Phone.press(Phone.SOFT_LEFT);
    Phone.press(Phone.UP, 10);
    Phone.press(Phone.FIRE);
    Phone.waitForItem(GameScreen.class);
    zoo.score = 1234;
    ZooDriver.leaveZoo();
    // Leaving writes the score to zooScores, but no l0e0 record is created.
    assertFalse(new RmsStream().openRecord("l0e0", 1));
    assertEquals(1234, ZooMIDlet.zooScores[0][2]);
    Phone.press(Phone.FIRE);
    Phone.waitForItem(GameScreen.class);
  }

  @Test
  public void t5_hidingTheGameInAZooTellsSoOnReturnAndExitSavesIt() throws Exception {
    GameScreen zoo = Track.world;
    assertSame(zoo, ZooMIDlet.canvas.currentItem);
    // Hiding the game in a zoo brings dialog 249 when it is shown again.
    ZooMIDlet.canvas.hideNotify();
    Phone.waitForText(ZooResources.getString(249));
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForItem(GameScreen.class);

    zoo.score = 4321;
    // destroyApp saves the zoo: the l0e2 record holds a byte, the tile indices and then the score
    // as an int.
    ZooMIDlet.instance.destroyApp(true);
    assertEquals(4321, ZooMIDlet.zooScores[0][2]);
    RmsStream saved = new RmsStream();
    assertTrue(saved.openRecord("l0e2", 1));
    saved.readByte();
    saved.readBytes(new byte[zoo.tileIndices.length]);
    assertEquals(4321, saved.readInt());
  }
}
