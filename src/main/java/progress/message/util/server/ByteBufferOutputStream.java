/*
 * Writes primitive values and strings as big-endian bytes into the growable array of
 * ByteArrayOutputStream, exposing its buf and count so a caller can supply the array and move the
 * write point. Each typed write goes through single-byte super.write calls, which grow buf when it
 * fills. writeChars and writeUTF put a 2-byte length before the string body, in the forms
 * ByteBufferInputStream reads back.
 */
package progress.message.util.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.UTFDataFormatException;

public class ByteBufferOutputStream extends ByteArrayOutputStream implements DataOutput {
  
  public ByteBufferOutputStream() {
    super();
  }

  public ByteBufferOutputStream(int size) {
    super(size);
  }
  
  /**
   * count starts at 0, so writes overwrite initBuffer from its start; once it fills, the
   * superclass copies into a larger array and getBuffer returns that array instead.
   */
  public ByteBufferOutputStream(byte[] initBuffer) {
    buf = initBuffer;
  }

  public byte[] getBuffer() {
    return buf;
  }

  /**
   * Later writes start at offset, and size and toByteArray cover only the bytes before count.
   */
  public void setOffset(int offset) {
    this.count = offset;
  }

  /** DataOutput interface methods **/

  public void write(byte[] b) throws NullPointerException {
    try {
      super.write(b, 0, b.length);
    } catch (IndexOutOfBoundsException e) { }
  }

  //Calls the visible 'super.write(byte[] b, in off, int len)'
  public void write(byte[] b, int off, int len) throws NullPointerException, IndexOutOfBoundsException {
    super.write(b, off, len);
  }
  
  public void writeBoolean(boolean v) {
    super.write(v ? 1 : 0);
  }

  public void writeByte(int v) {
    super.write(v);
  }

  public void writeShort(int v) {
    super.write((byte)((0xFF & (v >> 8))));
    super.write((byte)(0xFF & v));
  }

  public void writeChar(int v) {
    super.write((byte)((0xFF & (v >> 8))));
    super.write((byte)(0xFF & v));
  }

  public void writeInt(int v) {
    super.write((byte)((0xFF & (v >> 24))));
    super.write((byte)((0xFF & (v >> 16))));
    super.write((byte)((0xFF & (v >> 8))));
    super.write((byte)(0xFF & v));
  }

  public void writeLong(long v) {
    super.write((byte)((0xFF & (v >> 56))));
    super.write((byte)((0xFF & (v >> 48))));
    super.write((byte)((0xFF & (v >> 40))));
    super.write((byte)((0xFF & (v >> 32))));
    super.write((byte)((0xFF & (v >> 24))));
    super.write((byte)((0xFF & (v >> 16))));
    super.write((byte)((0xFF & (v >> 8))));
    super.write((byte)(0xFF & v));
  }

  public void writeFloat(float v) {
    int raw = Float.floatToIntBits(v);
    this.writeInt(raw);
  }

  public void writeDouble(double v) {
    long raw = Double.doubleToLongBits(v);
    this.writeLong(raw);
  }

  public void writeBytes(String s) throws NullPointerException {
    if(s == null) {
      throw new NullPointerException();
    }

    char[] chars = s.toCharArray();
    for(char c : chars) {
      super.write(c);
    }
  }

  public void writeChars(String s) throws NullPointerException {
    if(s == null) {
      throw new NullPointerException();
    }

    // The prefix counts chars, not bytes, and is cut to 16 bits.
    writeShort((short)s.length());
    char[] chars = s.toCharArray();
    for(char c : chars) {
      writeChar(c);
    }
  }

  public void writeUTF(String s) throws NullPointerException, UTFDataFormatException {
    if(s == null) {
      throw new NullPointerException();
    }

    int saveCountPos = this.count;
    // A zero placeholder reserves the length slot, patched once the encoded size is known; buf is
    // indexed only after all writes because growth may replace the array.
    writeShort(0);
    
    char[] chars = s.toCharArray();
    for(char c : chars) {
      // Char 0 falls to the two-byte branch as 0xC0 0x80, so no zero byte appears in the body;
      // e.g. 0xE9 becomes 0xC3 0xA9 and 0x20AC becomes 0xE2 0x82 0xAC.
      if((c >= 0x0001) && (c <= 0x007F)) {
        super.write((byte)c);
      } else if (c > 0x07FF) {
        super.write((byte)(0xE0 | ((c >> 12) & 0x0F)));
        super.write((byte)(0x80 | ((c >>  6) & 0x3F)));
        super.write((byte)(0x80 | ((c >>  0) & 0x3F)));
      } else {
        super.write((byte)(0xC0 | ((c >>  6) & 0x1F)));
        super.write((byte)(0x80 | ((c >>  0) & 0x3F)));
      }
    }
    // The length excludes the 2-byte prefix. One past 16 bits is refused and what was written of
    // the string is taken back.
    int utflen = this.count - saveCountPos - 2;
    if (utflen > 65535) {
      this.count = saveCountPos;
      throw new UTFDataFormatException("encoded string too long: " + utflen + " bytes");
    }
    // Fills the reserved slot high byte first, the same order writeShort uses.
    buf[saveCountPos] =     (byte) ((0xFF & (utflen >> 8)));
    buf[saveCountPos + 1] = (byte) (0xFF & utflen);
  }
}//end class ByteBufferOutputStream
