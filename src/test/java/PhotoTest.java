/*
 * Takes photos in the first zoo, with one tiger placed once in enterZooWithATiger. It then checks
 * what is saved in the photostore and objstore record stores, how a photo reads back into a
 * ZooLevel, the album and collection pages, a full album and a photo of a taller screen. Tests run
 * in name order and build on each other: t3 deletes the photo saved in t1 and finds the view saved
 * in t2. snap takes a photo and waits for it, recordSize finds a record's size by id, and open
 * reads a record as a level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhotoTest {
  private static GameScreen zoo;

  @BeforeClass
  public static void enterZooWithATiger() {
    Phone.startToMenu();
    zoo = ZooDriver.enterFirstZoo();
    assertTrue(ZooDriver.place(0));
  }

  private static int recordSize(String store, int id) {
    // The two lists are read as parallel, one index for an id and its size; -1 means the id is
    // absent.
    int[] sizes = RmsStream.listRecordSizes(store);
    int[] ids = RmsStream.listRecordIds(store);
    for (int i = 0; i < ids.length; i++)
      if (ids[i] == id)
        return sizes[i];
    return -1;
  }

  private static void snap() {
    ZooDriver.tool(7);
    assertEquals(8, zoo.mode);
    // Only keyPressed is sent; the test waits up to 20 seconds for fillColor -1 and subState 5,
    // then settles.
    ZooMIDlet.canvas.keyPressed('5');
    Phone.waitFor("the photo", 20000, new Phone.Condition() {
      public boolean holds() {
        return zoo.fillColor == -1 && zoo.subState == 5;
      }
    });
    Phone.settle();
  }

  private static ZooLevel open(String store, int id) {
    ZooLevel photo = new ZooLevel();
    photo.levelData = new RmsStream();
    // loadLevel reads from levelData, so the record is opened first.
    assertTrue(photo.levelData.openRecord(store, id));
    photo.loadLevel();
    return photo;
  }

  @Test
  public void t1_aPhotoIsSavedToAFreeSlotAndReadBackAsTaken() throws Exception {
    ZooDriver.pointAt(zoo.firstVisitor);
    snap();
    // The photo goes to record 1, the first free slot, while record 2 keeps the one-byte size of
    // an empty slot.
    assertTrue(recordSize("photostore", 1) > 1);
    assertEquals(1, recordSize("photostore", 2));
    ZooLevel photo = open("photostore", 1);
    // Reading past the end must throw IOException, showing loadLevel consumed the whole record.
    try {
      photo.levelData.readByte();
      fail("the photo is read to its end");
    } catch (IOException end) {
    }
    assertEquals(zoo.tileData.length, photo.layerStartY.length);
    int tiles = 0;
    // Rows end at 32767 and each row's patterns at -1; the low 3 bits give the cell kind and bits
    // 3 to 7 the tile count, so 0x2A is kind 2 with 5 tiles.
    for (int row = 0; photo.rowStartX[0][row] != 32767; row++)
      for (int k = 0; photo.layerPatterns[0][row][k] != -1; k++) {
        int kind = photo.layerPatterns[0][row][k] & 7;
        assertTrue(zoo.cellCounts[kind] > 0);
        tiles += (photo.layerPatterns[0][row][k] & 255) >> 3;
      }
    assertTrue(tiles > 0);
    boolean tiger = false;
    // Objects are read six values apart, the first a registry index; one must be 1, the tiger.
    for (int i = 0; i < photo.objects.length; i += 6) {
      assertTrue(zoo.typeCounts[photo.objects[i]] > 0);
      tiger |= photo.objects[i] == 1;
    }
    assertTrue(tiger);
    assertEquals(photo.sprites.length, 1);
    photo.resetObjects();
    Phone.press(Phone.SOFT_LEFT);
    assertEquals(0, zoo.mode);
  }

  @Test
  public void t2_aSpecialViewGoesToTheCollectionWithItsCode() {
    Visitor chimp = new Visitor();
    chimp.profile = ResourceSprite.registry[3];
    Track dropping = new Track();
    dropping.profile = ResourceSprite.registry[0];
    Track[] both = {chimp, dropping};
    for (int i = 0; i < 2; i++) {
      zoo.screenToMap(zoo.cursorPos, both[i].position);
      // Adding 256 × i puts the dropping one cell right of the chimp, both at cell centres.
      both[i].position[0] = (short)((both[i].position[0] & -256) + 128 + 256 * i);
      both[i].position[1] = (short)((both[i].position[1] & -256) + 128);
      both[i].reset();
    }
    // With the chimp labelled Bubbles beside a dropping, the photo becomes a special view: dialog
    // codeStrings[0], a record in objstore, and the second photostore record left at one byte or
    // less.
    chimp.label = "Bubbles";
    zoo.addObject(chimp);
    zoo.addObject(dropping);
    ZooDriver.tool(7);
    ZooMIDlet.canvas.keyPressed('5');
    Phone.waitForText(GameScreen.codeStrings[0]);
    assertTrue(recordSize("objstore", 1) > 1);
    assertTrue(RmsStream.listRecordSizes("photostore")[1] <= 1);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForItem(GameScreen.class);
  }

  @Test
  public void t3_theAlbumListsViewsAndDeletesAPhotoAfterAsking() {
    // Row 3 of the main menu opens the album of 20 slots: a used slot shows string 127 with its
    // number, a free one string 128.
    ZooDriver.leaveToMainMenu();
    Phone.press(Phone.UP, 10);
    Phone.press(Phone.DOWN, 3);
    Phone.press(Phone.FIRE);
    ItemGrid album = Phone.waitForChoice();
    assertEquals(20, album.items.length);
    assertEquals(ZooResources.getString(127) + "1", album.items[0][1]);
    assertEquals(ZooResources.getString(128), album.items[1][1]);

    Phone.press(Phone.FIRE);
    ZooLevel photo = (ZooLevel)Phone.waitForItem(ZooLevel.class);
    assertEquals(ZooResources.getString(127) + "1", photo.caption);
    // The left soft key on an open photo asks with dialog 186; confirming shrinks record 1 to one
    // byte and its slot reads as free.
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForText(ZooResources.getString(186));
    Phone.press(Phone.SOFT_LEFT);
    album = Phone.waitForChoice();
    assertEquals(1, recordSize("photostore", 1));
    assertEquals(ZooResources.getString(128), album.items[0][1]);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitForItem(MenuScreen.class);

    // The next row lists collectibleCount views: the first ends with its code, the second shows
    // the string of rewardIds[3], and opening the first shows a caption of rewardIds[0].
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    ItemGrid views = Phone.waitForChoice();
    assertEquals(ZooLevel.collectibleCount, views.items.length);
    assertTrue(((String)views.items[0][1]).endsWith(GameScreen.codeStrings[0]));
    assertEquals(ZooResources.getString(GameScreen.rewardIds[3]), views.items[1][1]);
    Phone.press(Phone.FIRE);
    photo = (ZooLevel)Phone.waitForItem(ZooLevel.class);
    assertEquals(ZooResources.getString(GameScreen.rewardIds[0]), photo.caption);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitForChoice();
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitForItem(MenuScreen.class);
  }

  @Test
  public void t4_aFullAlbumTakesNoMorePhotos() throws Exception {
    // Each slot gets a two-byte record, so none of the 20 is free.
    for (int id = 1; id <= 20; id++) {
      RmsStream filler = new RmsStream();
      filler.beginWrite();
      filler.writeShort(0);
      filler.saveRecord("photostore", id);
    }
    // t3 left to the main menu, so the zoo is entered again.
    zoo = ZooDriver.enterFirstZoo();
    ZooDriver.tool(7);
    ZooMIDlet.canvas.keyPressed('5');
    // With no free slot the photo is refused with dialog 193.
    Phone.waitForText(ZooResources.getString(193));
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForItem(GameScreen.class);
  }

  @Test
  public void t5_aPhotoTakenOnATallerScreenIsShownToItsFoot() throws Exception {
    RmsStream taller = new RmsStream();
    taller.beginWrite();
    taller.writeByte(0);
    taller.writeByte(1);
    taller.writeShort(0);
    // More rows than the screen shows: a 160-pixel canvas gives 8 + 20 = 28.
    int rows = 8 + ZooMIDlet.canvas.height / 8;
    for (int row = 0; row <= rows; row++) {
      taller.writeShort(-16);
      // 2 << 3 is kind 0 with 2 tiles.
      taller.writeByte(2 << 3);
      taller.writeByte(-1);
    }
    taller.writeShort(32767);
    // An object follows whose first value is 1, then fields left at zero.
    taller.writeShort(1);
    taller.writeByte(1);
    taller.writeShort(40);
    taller.writeShort(60);
    taller.writeShort(0);
    taller.writeBoolean(false);
    taller.writeShort(0);
    taller.writeShort(0);
    taller.saveRecord("photostore", 5);
    ZooLevel photo = open("photostore", 5);
    photo.caption = ZooResources.getString(127) + 5;
    assertEquals(rows, photo.rowStartX[0].length);
    assertEquals(1, photo.objects[0]);
    // Laying the photo out on a canvas-sized image must not throw.
    photo.layout(Painter.wrapImage(Image.createImage(ZooMIDlet.canvas.width, ZooMIDlet.canvas.height)));
    photo.resetObjects();
  }
}
