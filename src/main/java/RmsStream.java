/*
 * Serialises typed values, reading through a DataInputStream opened on a JAR resource or an RMS
 * record. It writes through a DataOutputStream into a memory buffer that saveRecord stores as a
 * record. Reads need openInput or openRecord first; writes need beginWrite, then saveRecord before
 * closeOutput, which discards the buffer. Each open or begin also resets slots, a growable list of
 * objects kept by index. Static helpers create, list, size and delete record stores and read whole
 * resources into byte arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RmsStream
{
  private DataInputStream input;
  private DataOutputStream output;
  private ByteArrayOutputStream buffer;
  private long startTime;
  private Vector slots;

  public static final DataInputStream openResource(String name)
  {
    // Yields null when the resource is absent from the JAR.
    InputStream stream = ZooMIDlet.instance.getClass().getResourceAsStream(name);
    if (stream != null)
      return new DataInputStream(stream);
    return null;
  }

  public static final Image loadImage(String name) { Image img = null;
    try {
      // Any failure, including a missing image, leaves img null.
      img = Image.createImage(name);
    }
    catch (Exception e)
    {
    }
    return img;
  }

  public final boolean openInput(String name) throws IOException {
    this.input = openResource(name);
    this.slots = new Vector();
    // False when the resource is missing; slots is reset either way.
    return this.input != null;
  }

  public final boolean openRecord(String rs, int id) { boolean success;
    try { RecordStore stor = null;
      try {
        // Passing false makes a missing store fail rather than be created.
        stor = RecordStore.openRecordStore(rs, false);
        byte[] data = stor.getRecord(id);
        // The record bytes are held in memory, so the input stays readable after the store is
        // closed in finally.
        this.input = new DataInputStream(new ByteArrayInputStream(data));
      } finally {
        if (stor != null)
          stor.closeRecordStore();
      }
      this.slots = new Vector();
      success = true;
    } catch (RecordStoreException rse) {
      success = false;
    }

    return success;
  }

  public final void beginWrite()
  {
    this.buffer = new ByteArrayOutputStream();
    this.output = new DataOutputStream(this.buffer);
    this.startTime = System.currentTimeMillis();
    this.slots = new Vector();
  }

  public static final boolean ensureRecordStore(String rs, int minRecords)
  {
    try
    {
      RecordStore stor = null;
      try {
        stor = RecordStore.openRecordStore(rs, false);
        stor.closeRecordStore();
        // An existing store is left untouched.
        return true;
      } catch (RecordStoreException se) {
        if (stor != null)
          stor.closeRecordStore();
        // A missing store is created with minRecords one-byte placeholders, so record ids 1 to
        // minRecords exist for later setRecord calls.
        byte[] data = new byte[1];
        try {
          stor = RecordStore.openRecordStore(rs, true);
          for (int i = 0; i < minRecords; i++)
            stor.addRecord(data, 0, data.length);
        } finally {
          if (stor != null)
            stor.closeRecordStore();
        }
        return true;
      }
    }
    catch (RecordStoreException e) {
      // Reports false only when the store can be neither opened nor created.
      return false;
    }
  }

  public static final void setRecord(RecordStore stor, int index, byte[] data) throws RecordStoreException {
    stor.setRecord(index, data, 0, data.length);
  }

  public final int saveRecord(String rs, int index) { int result;
    try {
      RecordStore stor = null;
      try {
        stor = RecordStore.openRecordStore(rs, true);
        byte[] data = this.buffer.toByteArray();
        System.out.println(new StringBuffer().append("RMS: Adding ").append(data.length).append(" bytes to ").append(rs).append("(").append(index).append(")").toString());
        // An index below 1 appends a new record and returns its id.
        if (index < 1) {
          result = stor.addRecord(data, 0, data.length);
        } else {
          // Pads with one-byte records until the count reaches index, so 2 records and index 4 add
          // 2. This lands on id index only while ids run 1 to n.
          while (stor.getNumRecords() < index)
            stor.addRecord(new byte[] { 1 }, 0, 1);
          setRecord(stor, index, data);
          result = index;
        }
        System.out.println(new StringBuffer().append("RMS: Added ").append(data.length).append(" bytes to ").append(rs).append("(").append(index).append(")").toString());
      } finally {
        if (stor != null)
          stor.closeRecordStore();
      }
    } catch (RecordStoreException rse) {
      rse.printStackTrace();
      // -1 tells the caller that the store could not be written.
      result = -1;
    }
    return result;
  }

  public final void closeOutput() {
    if (this.output != null) {
      try {
        this.output.close();
      } catch (IOException e) {
      }
      this.output = null;
      // buffer is dropped too, so saveRecord must come before closeOutput.
      this.buffer = null;
    }
  }

  public final void closeInput() {
    if (this.input != null) {
      try {
        this.input.close();
      } catch (IOException e) {
      }
      this.input = null;
    }
  }

  public static final int[] listRecordIds(String rs)
  {
    int[] result = null;
    try
    {
      RecordStore stor = null;
      try {
        // Opened without create, so a missing store leaves result null.
        stor = RecordStore.openRecordStore(rs, false);
        // With no filter or comparator, ids come in the store's own enumeration order.
        RecordEnumeration en = stor.enumerateRecords(null, null, false);
        int num = en.numRecords();
        result = new int[num];
        for (int i = 0; i < num; i++)
          result[i] = en.nextRecordId();
      }
      finally {
        if (stor != null)
          stor.closeRecordStore();
      }
    } catch (RecordStoreException rse) {
    }

    return result;
  }

  public static final int[] listRecordSizes(String rs)
  {
    int[] result = null;
    try
    {
      RecordStore stor = null;
      try {
        // Opened with create, so a missing store gives an empty array rather than null.
        stor = RecordStore.openRecordStore(rs, true);
        RecordEnumeration en = stor.enumerateRecords(null, null, false);
        int num = en.numRecords();
        result = new int[num];
        for (int i = 0; i < num; i++)
          result[i] = en.nextRecord().length;
      }
      finally {
        if (stor != null)
          stor.closeRecordStore();
      }
    } catch (RecordStoreException rse) {
    }

    return result;
  }

  public static final void deleteStore(String rs)
  {
    try
    {
      // A missing store is ignored.
      RecordStore.deleteRecordStore(rs);
    } catch (RecordStoreException e) {
    }
  }

  public final void writeBytes(byte[] data) throws IOException { this.output.write(data); }

  public final void writeInt(int val) throws IOException {
    this.output.writeInt(val);
  }

  public final void writeShort(int val) throws IOException {
    this.output.writeShort(val);
  }

  public final void writeByte(int val) throws IOException {
    this.output.writeByte(val);
  }

  public final void writeBoolean(boolean val) throws IOException {
    this.output.writeBoolean(val);
  }

  public final void writeString(String val) throws IOException {
    this.output.writeUTF(val);
  }

  public final void readBytes(byte[] data) throws IOException { this.input.readFully(data); }

  public final int readInto(byte[] data, int offset, int length) throws IOException
  {
    // Returns -1 at end of stream, which readAll uses to stop.
    return this.input.read(data, offset, length);
  }

  public final int readInt() throws IOException {
    return this.input.readInt();
  }

  public final short readShort() throws IOException { return this.input.readShort(); }

  public final byte readByte()
    throws IOException
  {
    return this.input.readByte();
  }

  public final boolean readBoolean() throws IOException {
    return this.input.readBoolean();
  }

  public final String readString() throws IOException { return this.input.readUTF(); }



  public final void setSlot(Object value, int index)
  {
    // Grows the list and fills the gap with null, so any index can be set.
    if (this.slots.size() < index + 1)
      this.slots.setSize(index + 1);
    this.slots.setElementAt(value, index);
  }

  public final Object getSlot(int index) {
    // An index at or past slotCount throws from Vector.elementAt.
    return this.slots.elementAt(index);
  }

  /**
   * For record input this returns to the start of the record, since a ByteArrayInputStream's
   * default mark is 0.
   */
  public final void rewind() throws IOException { this.input.reset(); }

  public final int slotCount()
  {
    return this.slots.size();
  }

  public static final byte[] readAll(String name) throws IOException { RmsStream stream = new RmsStream();
    if (!stream.openInput(name)) {
      // Null when the resource is missing.
      return null;
    }
    int size = 0; int count = 0;
    byte[] buf = new byte[0];
    do {
      // Grows by 1000 bytes whenever full; 2500 bytes use buffers of 1000, 2000 and 3000 before
      // read returns -1 and 2500 bytes are copied out.
      if (size == buf.length) {
        byte[] bigger = new byte[size + 1000];
        System.arraycopy(buf, 0, bigger, 0, size);
        buf = bigger;
      }
      count = stream.readInto(buf, size, buf.length - size);
      if (count <= 0)
        break;
      size += count;
    }
    while (true);
    stream.closeInput();

    byte[] result = new byte[size];
    System.arraycopy(buf, 0, result, 0, size);
    return result;
  }
}
