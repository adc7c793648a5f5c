package progress.message.util.server;

import java.io.EOFException;

/**
 * This class is a growable buffer of bytes.  Data
 * may be retrieved as a byte array or iteratively using
 * type-specific cover functions.
 *
 *
 * ByteBuffers are designed to support efficient read performance
 * and moderately efficient append performance.  They are
 * designed to be used for accumulating bytes and then retrieving
 * these bytes in sequence exactly once.
 *
 * @exclude
 */

public class ByteBuffer 
  implements IByteBuffer {


  // the data for this buffer
  protected byte m_data[];

  // the initial capacity for the buffer.
  private static final int INITIAL_CAPACITANCE = 256;

  /**
   * Capacity that clear() reallocates to. The byte[] constructor leaves it 0, so clear() on such a
   * buffer gives an empty array; later writes still grow because ensureWrite raises the new size
   * to the amount needed.
   */
  protected int m_initialCap;


  // if > 0, the amount the capacity increases when a new value
  // is added and there's insufficient capacity to accomodate
  // the it.  If <= 0, the capacity doubles under the same
  // circumstamces.
  protected int m_capInc;

  // the number of bytes in the buffer for the write cursor
  protected int m_count;

  // the number of bytes in the buffer for the read cursor
  protected int m_cRead;

  // marks the m_cRead byte
  protected int m_markedReaderIndex;

  /**
   * Creates an empty ByteBuffer with an inital
   * capacity and capacity increment as specified.
   *
   * @param initialCap the initial capacity for the
   * buffer.
   * @param capInc the amount the capacity increases when
   * new space is needed.  If <= 0, then the byte buffer
   * double in size whenever capacity is increased.
   */
  public ByteBuffer(int initialCap, int capInc) {

    m_initialCap = initialCap;
    m_data = new byte[initialCap];
    m_capInc = capInc;
    m_count = 0;
    m_cRead = 0;
    
  }


  /**
   * Creates an empty ByteBuffer with an inital
   * capacity as specified, which doubles in size
   * whenever capacity is increased.
   *
   * @param initialCap the initial capacity for the
   * buffer.
   */
  public ByteBuffer(int initialCap) {

    this(initialCap, 0);

  }


  /**
   * Creates a ByteBuffer from an existing byte array.
   *
   * @param data the existing byte array.
   */
  public ByteBuffer(byte data[]) {

    // The caller's array is used as the backing store and every byte of it counts as written, so
    // reading can start at once.
    m_data = data;
    m_count = data.length;
    m_cRead = 0;
    m_capInc = 0;
    m_markedReaderIndex = 0;

  }


  /**
   * Creates a ByteBuffer that holds the default initial capacity and
   * which doubles in size whenever adding to the buffer would exceed
   * the current capacity.
   */
  public ByteBuffer() {

    this(INITIAL_CAPACITANCE);

  }


  public final int count() {

    return m_count;

  }


  public final int countRead() {

    return m_cRead;

  }


  public final int countUnread() {

    return m_count - m_cRead;

  }


  public final int cap() {

    return m_data.length;

  }


  public final int capInc() {

    return m_capInc;

  }


  /**
   * Returns the live backing array, which may be longer than count(); bytes past count() are
   * unwritten. Any write that grows the buffer replaces this array, so a reference held from
   * before no longer sees new data.
   */
  public final byte[] buffer() {

    return m_data;

  }


  /**
   * Copies bytes 0..count()-1 no matter how much has been read.
   */
  public final byte[] data() { 

    byte[] data = new byte[m_count];
    System.arraycopy(m_data, 0, data, 0, m_count);
    return data;

  } // data()


  public void gotoByte(int index) throws EOFException {

    // The check is against capacity, not count, so the cursor may land past the written data;
    // reads from there throw EOFException because countUnread() is then zero or negative.
    if (index < 0 || index >= cap())
      throw new EOFException("" + cap());
    m_cRead = index;

  }


  public void skipBytes(int numBytes) throws EOFException {
    // A negative numBytes moves the cursor back; the result may be anywhere from 0 to cap()
    // inclusive.
    if (m_cRead + numBytes > cap() || m_cRead + numBytes < 0)
      throw new EOFException("" + cap());
    m_cRead += numBytes;
  }


  public final void write(byte value) {
    
    ensureWrite(1);
    m_data[m_count++] = value;

  } // write(byte)

  public void writeByte(int value) { 
    // only the low-order byte of value is written
    ensureWrite(1);
    m_data[m_count++] = (byte)value;

  } // writeByte(int)


  public final void write(byte data[]) { 

    write(data, 0, data.length);

  } // write(byte[])


  
  public final void read(byte data[]) throws EOFException {

    ensureRead(data.length);
    for (int i = 0; i < data.length; i++)
      data[i] = m_data[m_cRead++];

  } // read(byte[])


  public final byte readByte() throws EOFException {

    ensureRead(1);
    return m_data[m_cRead++];

  } // readByte()



  public final void write(char value) {

    ensureWrite(2);
    // Big-endian, high byte first: char 0x1234 is written as 0x12 then 0x34.
    m_data[m_count++]= (byte)((value >>> 8) & 0xFF);
    m_data[m_count++] = (byte)(value & 0xFF);

  } // write(char)


  
  public final void write(char data[]) { 

    ensureWrite(data.length * 2);
    for (int i = 0; i < data.length; i++) {
      m_data[m_count++] = (byte)((data[i] >>> 8) & 0xFF);
      m_data[m_count++] = (byte)(data[i] & 0xFF);
    }

  } // write(char[])


  public final void read(char data[]) throws EOFException {
    ensureRead(data.length*2);
    for (int i = 0; i < data.length; i++)
      data[i] = (char)((m_data[m_cRead++] << 8) | (m_data[m_cRead++] & 0xFF));
  } // read(char[])


  public final char readChar() throws EOFException {

    ensureRead(2);
    return (char)((m_data[m_cRead++] << 8) | (m_data[m_cRead++] & 0xFF));

  } // readChar()

  
  public final void write(short value) { 

    ensureWrite(2);
    m_data[m_count++] = (byte)((value >>> 8) & 0xFF);
    m_data[m_count++] = (byte)(value & 0xFF);

  } // write(short)

  
  public final void write(short data[]) {

    ensureWrite(data.length*2);
    for (int i = 0; i < data.length; i++) {
      m_data[m_count++] = (byte)((data[i] >>> 8) & 0xFF);
      m_data[m_count++] = (byte)(data[i] & 0xFF);
    }

  } // write(short[])


  public final void read(short data[]) throws EOFException {

    ensureRead(data.length*2);
    for (int i = 0; i < data.length; i++)
      data[i] = (short)((m_data[m_cRead++] << 8) | (m_data[m_cRead++] & 0xFF));

  } // read(short[])
  

  public final short readShort() throws EOFException {
    ensureRead(2);
    return (short)((m_data[m_cRead++] << 8) | (m_data[m_cRead++] & 0xFF));

  } // readShort()

  public final void writeUnsignedShort(int value) {
    ensureWrite(2);
    // Only the low 16 bits are kept, so 70000 (0x11170) is written as 4464 (0x1170).
    value = value & 0xFFFF;
    m_data[m_count++]= (byte)((value >> 8) & 0xFF);
    m_data[m_count++] = (byte)(value & 0xFF);

  } // writeUnsignedShort(int)

  public final int readUnsignedShort() throws EOFException {

    ensureRead(2);
    // The mask strips the sign extension of the high byte: bytes 0xFF 0xFE give 65534, not -2.
    return ((m_data[m_cRead++] << 8) | (m_data[m_cRead++] & 0xFF)) & 0xFFFF;

  } // readUnsignedShort()  
  

  public final void write(int value) { 

    ensureWrite(4);
    m_data[m_count++] = (byte)((value >>> 24) & 0xFF);
    m_data[m_count++] = (byte)((value >>> 16) & 0xFF);
    m_data[m_count++] = (byte)((value >>>  8) & 0xFF);
    m_data[m_count++] = (byte)(value & 0xFF);

  } // write(int)


  public final void write(int data[]) {

    ensureWrite(data.length*4);
    for (int i = 0; i < data.length; i++) {
      m_data[m_count++] = (byte)((data[i] >>> 24) & 0xFF);
      m_data[m_count++] = (byte)((data[i] >>> 16) & 0xFF);
      m_data[m_count++] = (byte)((data[i] >>>  8) & 0xFF);
      m_data[m_count++] = (byte)(data[i] & 0xFF);
    }

  } // write(int[])


  public final void read(int data[]) throws EOFException {
    ensureRead(data.length * 4);
    for (int i = 0; i < data.length; i++) {
      data[i] = (m_data[m_cRead++] << 24) | 
                ((m_data[m_cRead++] & 0xFF) << 16) | 
                ((m_data[m_cRead++] & 0xFF) << 8) | 
                (m_data[m_cRead++] & 0xFF);
    }

  } // read(int[])

  
  public final int readInt() throws EOFException {

    ensureRead(4);
    // The first byte needs no mask because shifting it left by 24 leaves no bits above bit 31.
    return (m_data[m_cRead++] << 24) | 
           ((m_data[m_cRead++] & 0xFF) << 16) | 
           ((m_data[m_cRead++] & 0xFF) << 8) | 
           (m_data[m_cRead++] & 0xFF);

  }  // readInt()


  public final void write(long value) { 
    ensureWrite(8);
    m_data[m_count++] = (byte)((value >>> 56) & 0xFFL);
    m_data[m_count++] = (byte)((value >>> 48) & 0xFFL);
    m_data[m_count++] = (byte)((value >>> 40) & 0xFFL);
    m_data[m_count++] = (byte)((value >>> 32) & 0xFFL);
    m_data[m_count++] = (byte)((value >>> 24) & 0xFFL);
    m_data[m_count++] = (byte)((value >>> 16) & 0xFFL);
    m_data[m_count++] = (byte)((value >>> 8) & 0xFFL);
    m_data[m_count++] = (byte)(value & 0xFFL);

  } // write(long)


  public final void write(long data[]) {
    ensureWrite(data.length * 8);
    for (int i = 0; i < data.length; i++) {
      m_data[m_count++] = (byte)((data[i] >>> 56) & 0xFFL);
      m_data[m_count++] = (byte)((data[i] >>> 48) & 0xFFL);
      m_data[m_count++] = (byte)((data[i] >>> 40) & 0xFFL);
      m_data[m_count++] = (byte)((data[i] >>> 32) & 0xFFL);
      m_data[m_count++] = (byte)((data[i] >>> 24) & 0xFFL);
      m_data[m_count++] = (byte)((data[i] >>> 16) & 0xFFL);
      m_data[m_count++] = (byte)((data[i] >>> 8) & 0xFFL);
      m_data[m_count++] = (byte)(data[i] & 0xFFL);
    }

  } // write(long[])


  public final void read(long data[]) throws EOFException {
    ensureRead(data.length * 8);
    for (int i = 0; i < data.length; i++) {
      // Each byte is masked to a long before shifting; without the mask a negative byte would set
      // every higher bit.
      data[i] = ((m_data[m_cRead++] & 0xFFL) << 56) |
                ((m_data[m_cRead++] & 0xFFL) << 48) |
                ((m_data[m_cRead++] & 0xFFL) << 40) |
                ((m_data[m_cRead++] & 0xFFL) << 32) |
                ((m_data[m_cRead++] & 0xFFL) << 24) |
                ((m_data[m_cRead++] & 0xFFL) << 16) |
                ((m_data[m_cRead++] & 0xFFL) << 8) |
                (m_data[m_cRead++] & 0xFFL);
    }

  } // read(long[])


  public final long readLong() throws EOFException {

    ensureRead(8);
    return (((long)m_data[m_cRead++] & 0xFF)) << 56 | 
           (((long)m_data[m_cRead++] & 0xFF)) << 48 | 
           (((long)m_data[m_cRead++] & 0xFF)) << 40 | 
           (((long)m_data[m_cRead++] & 0xFF)) << 32 | 
           (((long)m_data[m_cRead++] & 0xFF)) << 24 | 
           (((long)m_data[m_cRead++] & 0xFF)) << 16 | 
           (((long)m_data[m_cRead++] & 0xFF)) << 8 | 
           ((long)m_data[m_cRead++] & 0xFF);

  } // readLong()


  public final void write(float value) {

    write(Float.floatToIntBits(value));

  } // write(float)


  public final void write(float data[]) {
    // No up-front ensureWrite; each write(float) grows the buffer as needed.
    for (int i = 0; i < data.length; i++)
      write(data[i]);
  } // write(float[])
  

  
  public final void read(float data[]) throws EOFException {
    // Reads one element at a time, so an EOFException partway leaves the earlier elements filled
    // and the cursor advanced.
    for (int i = 0; i < data.length; i++)
      data[i] = readFloat();
  } // read(float[])


  
  public final float readFloat() throws EOFException {

    return Float.intBitsToFloat(readInt());

  } // readFloat()


  public final void write(double value) { 

    write(Double.doubleToLongBits(value));

  } // write(double)


  public final void write(double data[]) {

    for (int i = 0; i < data.length; i++)
      write(data[i]);

  } // write(double[])


  
  public final void read(double data[]) throws EOFException {

    for (int i = 0; i < data.length; i++)
      data[i] = readDouble();

  } // read(double[])


  
  public final double readDouble() throws EOFException {

    return Double.longBitsToDouble(readLong());

  } // readDouble()


  public final void write(String value) { 
    // Writes 2 bytes per UTF-16 code unit with no length prefix; the reader must pass the char
    // count to readString.
    int len = value.length();
    ensureWrite(len * 2);
    for (int i = 0; i < len; i++) {
      char ch = value.charAt(i);
      m_data[m_count++] = (byte)((ch >>> 8) & 0xFF);
      m_data[m_count++] = (byte)(ch & 0xFF);
    }

  } // write(String)


  
  public final String readString(int len) throws EOFException {
    // len counts chars, so this consumes len*2 bytes.
    ensureRead(len*2);
    char[] chars = new char[len];
    for (int i = 0; i < len; i++) 
      chars[i] = (char)((m_data[m_cRead++] << 8) | (m_data[m_cRead++] & 0xFF));
    return new String(chars);

  } // readString(int)


  public final void write(boolean value) {
    if (value) 
      write((byte)1);
    else
      write((byte)0);

  }  // write(boolean)


  public final void write(boolean data[]) {
    // Reserves all the space at once so the per-element writes never reallocate.
    ensureWrite(data.length);
    for (int i = 0; i < data.length; i++)
      write(data[i]);

  } // write(boolean[])


  
  public final void read(boolean data[]) throws EOFException {
    ensureRead(data.length);
    for (int i = 0; i < data.length; i++)
      data[i] = readBoolean();

  } // read(boolean[])


  
  public final boolean readBoolean() throws EOFException {
    ensureRead(1);
    byte b = m_data[m_cRead++];
    // Only the byte 1 reads as true; any other value, including other nonzero bytes, reads as
    // false.
    return (b == 1);

  } // readBoolean()

  
  public final void merge(IByteBuffer bb) {
    // The result holds only the unread bytes of both buffers; bytes this buffer has already read
    // are dropped. If this buffer has 10 written and 4 read, and bb has 5 unread, the result is 11
    // bytes. bb itself is left unchanged.
    byte merged[] = 
      new byte[countUnread() + bb.countUnread()];

    System.arraycopy(m_data,
                     m_cRead,
                     merged,
                     0,
                     countUnread());

    System.arraycopy(bb.buffer(),
                     bb.countRead(),
                     merged,
                     countUnread(),
                     bb.countUnread());

    
    // The fields must be replaced only after both copies, because countUnread() above reads
    // m_data's cursors.
    m_data = merged;
    m_count = merged.length;
    m_cRead = 0;
    m_markedReaderIndex = 0;
  }


  public void clear() {
    m_data = new byte[m_initialCap];
    m_count = 0;
    m_cRead = 0;
    m_markedReaderIndex = 0;
  }

  public final ByteBuffer[] split(int threshold) {
    // Splits from index 0 regardless of the read cursor.
    int count = m_count;
    ByteBuffer remaining = this;
    // Determine how many chunks this ByteBuffer equates to
    int partCount = (int)Math.ceil((double)count / threshold);
    ByteBuffer parts[] = new ByteBuffer[partCount];
    for (int i = 0; i < partCount; i++) {
      // Determine if remaining is over threshold
      if (count <= threshold) {
        // If not, return the last ByteBuffer part
        parts[i] = remaining;
      } else {
        // Otherwise, get a chunk which is only so big,
        // return it (after converting to ByteBuffer), store
        // the remainder ByteBuffer for the nex iteration, 
        // count how big it is (to avoid call to count(), and buffer() each
        // loop)
        byte[] subData = new byte[threshold];
        System.arraycopy(remaining.buffer(), 0, subData, 0, threshold);
        ByteBuffer subBuffer = new ByteBuffer(subData);
        parts[i] = subBuffer;
        count -= threshold;
        byte[] remainder = new byte[count];
        System.arraycopy(remaining.buffer(), threshold, remainder, 0, count);
        remaining = new ByteBuffer(remainder);
      }
    } // for
    return parts;
  } // split(int)
  

  public String toString() {
    // m_data appears as the array's identity string, not its contents.
    return "m_data: "   + m_data + 
         "m_count: "  + m_count + 
         "m_cRead: "   + m_cRead;
  }

  protected final void ensureWrite(int cap) {
    int curCap = m_data.length;
    // Growth adds m_capInc, or doubles if it is <= 0, and is then raised to at least the required
    // size. With cap 256, count 250 and 10 more bytes, doubling gives 512, while m_capInc 2 gives
    // 258, which is raised to 260.
    int reqCap = m_count + cap;

    if (curCap < reqCap) {      
      byte curData[] = m_data;      
      int newCap; 

      if (m_capInc > 0)
        newCap = curCap + m_capInc;
      else
        newCap = curCap*2;

      if (newCap < reqCap)
        newCap = reqCap;     

      m_data = new byte[newCap];
      // Only the written bytes 0..m_count-1 are copied; the read cursor and mark are unchanged.
      System.arraycopy(curData, 0, m_data, 0, m_count);
    }
  }


  protected final void ensureRead(int bytes) throws EOFException {
    if (countUnread() < bytes)
      throw new EOFException();
  }


  public void gotoMarkedRead() throws EOFException {
    // The mark is an index into the current array; merge() and clear() reset it to 0.
    gotoByte(m_markedReaderIndex);
  }


  public void markRead() {
    m_markedReaderIndex = m_cRead;
  }


  public void write(byte[] data, int length) {
    write(data, 0, length);
  }


  public void write(byte[] data, int offset, int length)
  {
    ensureWrite(length);
    // Copies data[offset..offset+length-1] to the end of the written data.
    for (int i = offset; i < offset + length; i++, m_count++)
      m_data[m_count] = data[i];
  }
}
