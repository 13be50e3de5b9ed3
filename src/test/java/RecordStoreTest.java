/*
 * Tests the RmsStream record layer against the emulator's record stores. The first test writes a
 * byte, a short and a string into record 3 of a store made at start-up. It checks that no other
 * record there holds more than one byte, then reads the three values back in the same order. The
 * second test swaps the emulator's store manager for a proxy whose openRecordStore always throws
 * RecordStoreFullException. It checks that saving, ensuring and listing report failure with -1,
 * false and null instead of throwing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStoreFullException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

public class RecordStoreTest {
  @BeforeClass
  public static void startPhone() {
    Phone.startToMenu();
  }

  @Test
  public void aPhotoRecordIsSavedAndReadBackAsTheAlbumDoes() throws Exception {
    ZooMIDlet.createRecordStores();
    // createRecordStores must leave 20 records in photostore and 11 in objstore before anything is
    // saved.
    assertEquals(20, RmsStream.listRecordSizes("photostore").length);
    assertEquals(11, RmsStream.listRecordSizes("objstore").length);

    RmsStream out = new RmsStream();
    out.beginWrite();
    out.writeByte(2);
    out.writeShort(-300);
    out.writeString("Giraffe 1");
    // saveRecord returns the id it wrote, here the requested 3.
    assertEquals(3, out.saveRecord("photostore", 3));
    out.closeOutput();

    int[] sizes = RmsStream.listRecordSizes("photostore");
    int[] ids = RmsStream.listRecordIds("photostore");
    int taken = 0;
    for (int i = 0; i < ids.length; i++) {
      // A record longer than one byte counts as taken; the loop allows exactly one such record,
      // and its id must be 3.
      if (sizes[i] > 1) {
        taken++;
        assertEquals(3, ids[i]);
      }
    }
    assertEquals(1, taken);

    RmsStream in = new RmsStream();
    // Reads must follow the write order (byte, short, string), since the values are read in
    // sequence.
    assertTrue(in.openRecord("photostore", 3));
    assertEquals(2, in.readByte());
    assertEquals(-300, in.readShort());
    assertEquals("Giraffe 1", in.readString());
    in.closeInput();
  }

  @Test
  public void aFullPhoneFailsTheRecordLayerWithoutACrash() throws Exception {
    Common phone = (Common)MIDletBridge.getMicroEmulator();
    final RecordStoreManager stores = phone.getRecordStoreManager();
    // Every call except openRecordStore is passed on to the saved real manager by reflection.
    phone.setRecordStoreManager((RecordStoreManager)Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class[] {RecordStoreManager.class}, new InvocationHandler() {
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
          if (method.getName().equals("openRecordStore"))
            throw new RecordStoreFullException();
          return method.invoke(stores, args);
        }
      }));
    try {
      RmsStream out = new RmsStream();
      out.beginWrite();
      out.writeByte(2);
      assertEquals(-1, out.saveRecord("photostore", 3));
      assertFalse(RmsStream.ensureRecordStore("photostore", 20));
      assertNull(RmsStream.listRecordSizes("photostore"));
    } finally {
      // Putting the real manager back in finally keeps the full-store proxy from leaking into
      // later tests, even when an assertion fails.
      phone.setRecordStoreManager(stores);
    }
  }
}
