/*
 * Drives the main menu: cursor limits, opening and leaving pages, the code entry that unlocks a
 * second kind, and the reset of all data. It checks fields of MenuScreen and ZooMIDlet and the
 * saved gamedata record. The menu is started once in startPhone; the code and reset tests end with
 * backToFirstPage so the next test finds the first page. openOptionsItem reaches a row of page 6
 * from any cursor position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest {
  private static MenuScreen menu;

  @BeforeClass
  public static void startPhone() {
    menu = Phone.startToMenu();
  }

  private static void openOptionsItem(int row) {
    // Twelve presses of UP pin the cursor at row 0 whatever its start, so the DOWN presses count
    // from there; row 5 opens page 6.
    Phone.press(Phone.UP, 12);
    Phone.press(Phone.DOWN, 5);
    Phone.press(Phone.FIRE);
    assertEquals(6, menu.currentPage);
    Phone.press(Phone.UP, 3);
    Phone.press(Phone.DOWN, row);
    Phone.press(Phone.FIRE);
  }

  private static void backToFirstPage() {
    Phone.waitForItem(MenuScreen.class);
    // Pops pages with the right soft key until the stack depth is 0.
    while (menu.stackDepth > 0)
      Phone.press(Phone.SOFT_RIGHT);
  }

  @Test
  public void theCursorStopsAtTheEndsAndPagesOpenAndGoBack() {
    // The first page's cursor stops at 0 and at 9 however many presses go past.
    Phone.press(Phone.UP, 12);
    assertEquals(0, menu.cursors[0]);
    Phone.press(Phone.DOWN, 12);
    assertEquals(9, menu.cursors[0]);
    // From row 9, seven presses up reach row 2, which opens page 3 with right command 4; going
    // back restores page 0 and command 8.
    Phone.press(Phone.UP, 7);
    Phone.press(Phone.FIRE);
    assertEquals(3, menu.currentPage);
    assertEquals(4, menu.rightCommand);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(0, menu.currentPage);
    assertEquals(8, menu.rightCommand);

    // On page 0 the right soft key opens dialog 185, and another right press returns to the same
    // menu object.
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitForText(ZooResources.getString(185));
    Phone.press(Phone.SOFT_RIGHT);
    assertSame(menu, Phone.waitForItem(MenuScreen.class));

    Phone.press('*');
    Phone.waitForText(ZooResources.getString(234));
    Phone.press(Phone.SOFT_RIGHT);
    assertSame(menu, Phone.waitForItem(MenuScreen.class));
  }

  @Test
  public void aCodeUnlocksTheSecondKindAndAWrongCodeIsRefused() throws Exception {
    // The mask starts at 0x6, bits 1 and 2; the right code clears bit 1, leaving 0x4.
    assertEquals(0x6, ZooMIDlet.kindLockMask);
    openOptionsItem(1);
    Phone.waitForText(ZooResources.getString(228));
    Phone.type("centralon");
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForText(ZooResources.getString(230));
    assertEquals(0x4, ZooMIDlet.kindLockMask);
    Phone.press(Phone.SOFT_LEFT);

    Phone.waitForItem(MenuScreen.class);
    // The cursor is still on the code item, so FIRE opens the entry again.
    Phone.press(Phone.FIRE);
    Phone.waitForText(ZooResources.getString(228));
    // Typing, pressing LEFT and typing x yields text that is refused with dialog 231.
    Phone.type("centralom");
    Phone.press(Phone.LEFT);
    Phone.type("x");
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForText(ZooResources.getString(231));
    Phone.press(Phone.SOFT_LEFT);

    Phone.waitForItem(MenuScreen.class);
    Phone.press(Phone.FIRE);
    Phone.waitForText(ZooResources.getString(228));
    // Cancelling the entry leaves the mask at 0x4.
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitForItem(MenuScreen.class);
    assertEquals(0x4, ZooMIDlet.kindLockMask);

    Phone.press(Phone.FIRE);
    Phone.waitForText(ZooResources.getString(228));
    // A longer text with LEFT pressed once is accepted again.
    Phone.type("centralonad");
    Phone.press(Phone.LEFT);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForText(ZooResources.getString(230));
    Phone.press(Phone.SOFT_LEFT);
    backToFirstPage();

    RmsStream saved = new RmsStream();
    assertTrue(saved.openRecord("gamedata", 1));
    // Byte 5 of the gamedata record holds the kind lock mask, saved as 0x4.
    saved.readByte();
    saved.readByte();
    saved.readByte();
    saved.readByte();
    assertEquals(0x4, saved.readByte());
  }

  @Test
  public void resetAllDataClearsZoosAndUnlocksButKeepsTheSound() throws Exception {
    byte sound = ZooMIDlet.soundFlag;
    // Row 0 of the options page toggles the sound flag, so it becomes sound ^ 1.
    openOptionsItem(0);
    assertEquals(sound ^ 1, ZooMIDlet.soundFlag);
    // Locks, a score and two record stores of one byte each are set before the reset so its effect
    // shows.
    ZooMIDlet.kindLockMask = 0;
    ZooMIDlet.zooLockMasks[0] = 0;
    ZooMIDlet.zooScores[0][2] = 5000;
    String[] zoos = {"l0e2", "l0e0"};
    for (int i = 0; i < zoos.length; i++) {
      RecordStore zoo = RecordStore.openRecordStore(zoos[i], true);
      zoo.addRecord(new byte[] {3}, 0, 1);
      zoo.closeRecordStore();
    }

    // Two rows down is the reset item; the right soft key cancels and leaves the mask at 0.
    Phone.press(Phone.DOWN, 2);
    Phone.press(Phone.FIRE);
    Phone.waitForText(ZooResources.getString(162));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitForItem(MenuScreen.class);
    assertEquals(0, ZooMIDlet.kindLockMask);

    Phone.press(Phone.FIRE);
    Phone.waitForText(ZooResources.getString(162));
    // Confirming restores the masks to 0x6 and 24, clears the score and deletes both stores but
    // keeps the toggled sound.
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForItem(MenuScreen.class);
    assertEquals(0x6, ZooMIDlet.kindLockMask);
    assertEquals(24, ZooMIDlet.zooLockMasks[0]);
    assertEquals(0, ZooMIDlet.zooScores[0][2]);
    assertEquals(sound ^ 1, ZooMIDlet.soundFlag);
    assertNull(RmsStream.listRecordIds("l0e2"));
    assertNull(RmsStream.listRecordIds("l0e0"));

    // Loading saved data brings the toggled sound back, so the reset wrote it to the record.
    ZooMIDlet.soundFlag = (byte)sound;
    ZooMIDlet.loadGameData();
    assertEquals(sound ^ 1, ZooMIDlet.soundFlag);
    backToFirstPage();
  }
}
