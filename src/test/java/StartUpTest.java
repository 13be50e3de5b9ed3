/*
 * Checks what start-up leaves behind, after one start shared by both tests through the static menu
 * field. The main menu must be in state 0 over a demo zoo in mode 9 with five objects of kind 2.
 * The demo's first visitor must move within 15 seconds. Start-up must also have filled every level
 * table, every sprite whose file name is set and every image, and left the settings as checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartUpTest {
  private static MenuScreen menu;

  @BeforeClass
  public static void startPhone() {
    menu = Phone.startToMenu();
  }

  @Test
  public void theMainMenuShowsOverALiveDemoZoo() {
    assertEquals(0, menu.state);
    assertEquals(9, Track.world.mode);
    assertNotNull(Track.world.firstVisitor);
    int plants = Track.world.countKindOf(2);
    assertEquals(5, plants);

    // The start position is copied into finals so the polled condition can compare it with later
    // positions.
    final Visitor animal = Track.world.firstVisitor;
    final short x = animal.position[0], y = animal.position[1];
    // waitFor polls the condition until it holds, with a 15000 ms limit.
    Phone.waitFor("a demo animal to move", 15000, new Phone.Condition() {
      public boolean holds() {
        return animal.position[0] != x || animal.position[1] != y;
      }
    });
  }

  @Test
  public void startUpLoadsTheTablesSpritesAndSettings() {
    assertEquals("en", ZooResources.getString(248));
    // levelCounts gives how many zoos each of the four kinds has, so only existing zoos' tables
    // are checked.
    for (int kind = 0; kind < 4; kind++)
      for (int zoo = 0; zoo < ZooMIDlet.levelCounts[kind]; zoo++)
        assertNotNull("level table " + kind + "/" + zoo, GameScreen.levelTileData[kind][zoo]);
    for (int i = 0; i < ZooResources.spriteFiles.length; i++)
      for (int j = 0; j < ZooResources.spriteFiles[i].length; j++)
        assertEquals(ZooResources.spriteFiles[i][j] == null, ZooResources.sprites[i][j] == null);
    for (int i = 0; i < ZooResources.imageFiles.length; i++)
      assertNotNull(ZooResources.imageFiles[i], Painter.resources[i]);
    assertEquals(1, ZooMIDlet.soundFlag);
    assertTrue((ZooMIDlet.kindLockMask & 1) == 0);
  }
}
