/*
 * Reads big-endian primitive values, length-prefixed strings and lines from a byte array, adding
 * the DataInput reads to ByteArrayInputStream so they share its pos cursor and count limit. Each
 * typed read first checks that enough bytes remain between pos and count and throws EOFException
 * otherwise, then builds the value from single-byte reads. setOffset and getOffset let a caller
 * save or move that cursor between reads. readChars and readUTF expect the 2-byte length prefix
 * that ByteBufferOutputStream writes in writeChars and writeUTF.
 */
package progress.message.util.server;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;

public class ByteBufferInputStream extends ByteArrayInputStream implements DataInput {
  
  public ByteBufferInputStream(byte[] buf) {
    super(buf);
  }

  public ByteBufferInputStream(byte[] buf, int offset, int length) {
    super(buf, offset, length);
  }

  /**
   * The value is not checked; every later read starts here and still stops at the count set when
   * the stream was built.
   */
  public void setOffset(int offset) {
    this.pos = offset;
  }
  
  public int getOffset() {
    return this.pos;
  }
  
  /** DataInput interface methods **/

  public void readFully(byte[] b) throws IOException, NullPointerException {
    if(b == null) {
      throw new NullPointerException();
    }
    // Fewer bytes than b holds is the end of the data, as for DataInput.
    if(this.read(b, 0, b.length) < b.length) {
      throw new EOFException();
    }
  }

  public void readFully(byte[] b, int off, int len) throws IOException, NullPointerException, IndexOutOfBoundsException {
    if(b == null) {
      throw new NullPointerException();
    }
    if(off < 0 || len < 0 || off + len > b.length) {
      throw new IndexOutOfBoundsException();
    }
    // read returns -1 when no bytes remain, which is also less than len and so becomes an
    // EOFException.
    if(this.read(b, off, len) < len) {
      throw new EOFException();
    }
  }
  
  /**
   * skip stops at count, so near the end this returns fewer than n rather than throwing.
   */
  public int skipBytes(int n) throws IOException {
    return (int)skip(n);
  }

  public boolean readBoolean() throws IOException {
    checkCountIsPos();
    return this.read() != 0;
  }

  public byte readByte() throws IOException {
    checkCountIsPos();
    return (byte)this.read();
  }

  public int readUnsignedByte() throws IOException {
    checkCountIsPos();
    return this.read();
  }

  /**
   * count == pos means the cursor is at the end, where read() would return -1; throwing here keeps
   * that -1 from being returned as a byte or boolean.
   */
  private void checkCountIsPos() throws EOFException {
    if(count == pos) {
      throw new EOFException();
    }
  }

  public short readShort() throws IOException {
    byte b0 = checkAvailableAndRead();
    byte b1 = (byte)this.read();
    return (short) ((b0 << 8) | (b1 & 0xFF));
  }


  public int readUnsignedShort() throws IOException {
    byte b0 = checkAvailableAndRead();
    byte b1 = (byte)this.read();
    return ((b0&0xff)<<8)|(b1&0xff);
  }

  public char readChar() throws IOException {
    byte b0 = checkAvailableAndRead();
    byte b1 = (byte)this.read();
    return (char) ((b0 << 8) | (b1 & 0xFF));
  }

  /**
   * Checks room for both bytes of a short or char before taking the first, so a failed read leaves
   * pos unmoved and the caller's second read() cannot return -1.
   */
  private byte checkAvailableAndRead() throws EOFException {
    int bytesRequired = 2; //size of short and char are 2
    if(this.available() < bytesRequired) {
      throw new EOFException();
    }
    return (byte)this.read();
  }

  public int readInt() throws IOException {
    if(this.available() < 4) {
      throw new EOFException();
    }
    byte b0 = (byte)this.read();
    byte b1 = (byte)this.read();
    byte b2 = (byte)this.read();
    byte b3 = (byte)this.read();
    // Each byte is masked to 0..255 before shifting so a negative byte cannot sign-extend over the
    // higher bytes; e.g. 0x00 0x00 0x01 0xFF gives 511, not -1.
    return ((b0&0xff)<<24)|((b1&0xff)<<16)|((b2&0xff)<<8)|(b3&0xff);
  }

  public long readLong() throws IOException {
    if(this.available() < 8) {
      throw new EOFException();
    }
    byte b0 = (byte)this.read();
    byte b1 = (byte)this.read();
    byte b2 = (byte)this.read();
    byte b3 = (byte)this.read();
    byte b4 = (byte)this.read();
    byte b5 = (byte)this.read();
    byte b6 = (byte)this.read();
    byte b7 = (byte)this.read();
    return ((long)(b0&0xff)<<56)|((long)(b1&0xff)<<48)|((long)(b2&0xff)<<40)|((long)(b3&0xff)<<32)|((long)(b4&0xff)<<24)|((long)(b5&0xff)<<16)|((long)(b6&0xff)<<8)|((long)(b7&0xff));
  }

  public float readFloat() throws IOException {
    int raw = readInt();
    return Float.intBitsToFloat(raw);
  }

  public double readDouble() throws IOException {
    long raw = readLong();
    return Double.longBitsToDouble(raw);
  }

  public String readLine() throws IOException {
    StringBuffer input = new StringBuffer();
    int c;

    // Bytes become chars one for one with no decoding; the '\n' is consumed but not stored.
    while(((c = this.read()) != -1) && (c != '\n')) {
      input.append((char)c);
    }

    // null is returned only when the stream was already at its end; a last line with no '\n' is
    // still returned.
    if((c == -1) && (input.length() == 0)) {
      return null;
    }

    return input.toString();
  }

  public String readUTF() throws IOException {
    // The prefix is an unsigned 16-bit count of bytes, not chars; since each char takes at least
    // one byte, utflen chars is always enough room.
    int utflen = readShort()&0xFFFF;
    char[] str = new char[utflen];      // allocate enough for ascii
    int count = 0;
    int strlen = 0;

    while (count < utflen) {
      int c = readByte() & 0xFF;
      // The top four bits of the lead byte tell how many bytes the char uses.
      switch (c >> 4) {
        case 0: case 1: case 2: case 3: 
        case 4: case 5: case 6: case 7:   // 0xxx
          ++count;
          str[strlen++] = (char)c;
          break;
        case 12: case 13:                 // 110x xxxx   10xx xxxx
          count += 2;
          // count is advanced before the continuation bytes are read, so a sequence that would run
          // past utflen is refused without reading it.
          if (count > utflen)
            throw new UTFDataFormatException();
          int char2 = readByte() & 0xFF;
          if ((char2 & 0xC0) != 0x80)    // 10xx xxxx
            throw new UTFDataFormatException();
          // For example 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
          str[strlen++] = (char)(((c & 0x1F) << 6) | (char2 & 0x3F));
          break; 
        case 14:                          // 1110 xxxx  10xx xxxx  10xx xxxx
          count += 3;
          if (count > utflen)
            throw new UTFDataFormatException();
          char2 = readByte() & 0xFF;
          int char3 = readByte() & 0xFF;
          if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
            throw new UTFDataFormatException();
          str[strlen++] = (char)(((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0));
          break;
        // A continuation byte in lead position and any four-byte lead byte are refused.
        default:                          // 10xx xxxx, 1111 xxxx
          throw new UTFDataFormatException();
      }//end switch
    }//end while
    return new String(str, 0, strlen);
  }
  
  /** Non-Standard **/
  public String readChars() throws IOException {
    // The prefix is a signed short holding the number of 2-byte chars that follow, as writeChars
    // writes it.
    int len = readShort();
    char[] str = new char[len];
    for(int i=0; i<len; i++) {
      str[i] = readChar();
    }
    return new String(str);
  }//end readChars()
  
  public String toString() {
    return "ByteBufferInputStream: pos = " + pos + ", count = " + count + "buf.length = " + buf.length;
  }

  private void debug(String s) {
    System.out.println("ByteBufferInputStream: " + s);
  }//end debug() 
}//end class ByteBufferInputStream
