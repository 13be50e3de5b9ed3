import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordStoreTest {
  @BeforeClass
  public static void startPhone() {
    Phone.startToMenu();
  }

  @Test
  public void aPhotoRecordIsSavedAndReadBackAsTheAlbumDoes() throws Exception {
    ZooMIDlet.createRecordStores();
    assertEquals(20, RmsStream.listRecordSizes("photostore").length);
    assertEquals(11, RmsStream.listRecordSizes("objstore").length);

    RmsStream out = new RmsStream();
    out.beginWrite();
    out.writeByte(2);
    out.writeShort(-300);
    out.writeString("Giraffe 1");
    assertEquals(3, out.saveRecord("photostore", 3));
    out.closeOutput();

    int[] sizes = RmsStream.listRecordSizes("photostore");
    int[] ids = RmsStream.listRecordIds("photostore");
    int taken = 0;
    for (int i = 0; i < ids.length; i++) {
      if (sizes[i] > 1) {
        taken++;
        assertEquals(3, ids[i]);
      }
    }
    assertEquals(1, taken);

    RmsStream in = new RmsStream();
    assertTrue(in.openRecord("photostore", 3));
    assertEquals(2, in.readByte());
    assertEquals(-300, in.readShort());
    assertEquals("Giraffe 1", in.readString());
    in.closeInput();
  }
}
