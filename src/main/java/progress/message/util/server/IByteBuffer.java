package progress.message.util.server;

import java.io.EOFException;

/**
 * A growable buffer of bytes with a write cursor (count) and a read cursor
 * (countRead). See ByteBuffer.
 */
public interface IByteBuffer
{
    /** The backing array; its first count() bytes are written. */
    public byte[] buffer();

    /** A copy of the written bytes. */
    public byte[] data();

    public int count();

    public int countRead();

    public int countUnread();

    public void clear();

    /** Keeps only the unread bytes of this buffer, followed by those of bb. */
    public void merge(IByteBuffer bb);

    public void markRead();

    public void gotoMarkedRead() throws EOFException;

    public void read(byte data[]) throws EOFException;

    public byte readByte() throws EOFException;

    public int readUnsignedShort() throws EOFException;

    public void write(byte data[]);

    public void write(byte[] data, int length);

    public void writeByte(int value);

    public void writeUnsignedShort(int value);
}
