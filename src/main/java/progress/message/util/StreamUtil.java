/*
 * Reads and writes big-endian ints, longs, bytes and booleans directly on InputStream and
 * OutputStream. The public methods delegate to readBits and writeBits, which move one byte at a
 * time, so a value of n bytes takes n reads or n writes.
 */
package progress.message.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes primitive values on plain streams, most significant byte
 * first, as DataInput and DataOutput do, without wrapping the stream.
 */
public final class StreamUtil
{
    private StreamUtil()
    {
    }

    public static byte readByte(InputStream in) throws IOException
    {
        int b = in.read();
        // InputStream.read returns -1 at end of stream. Every multi-byte read goes through here,
        // so a value cut short anywhere ends in EOFException.
        if (b < 0)
            throw new EOFException();
        return (byte) b;
    }

    public static boolean readBoolean(InputStream in) throws IOException
    {
        return readByte(in) != 0;
    }

    public static int readInt(InputStream in) throws IOException
    {
        return (int) readBits(in, 4);
    }

    public static long readLong(InputStream in) throws IOException
    {
        return readBits(in, 8);
    }

    public static void writeBoolean(boolean value, OutputStream out) throws IOException
    {
        out.write(value ? 1 : 0);
    }

    public static void writeInt(int value, OutputStream out) throws IOException
    {
        writeBits(value, 4, out);
    }

    public static void writeLong(long value, OutputStream out) throws IOException
    {
        writeBits(value, 8, out);
    }

    private static long readBits(InputStream in, int bytes) throws IOException
    {
        long value = 0;
        for (int i = 0; i < bytes; i++)
            value = (value << 8) | (readByte(in) & 0xff);
        return value;
    }

    private static void writeBits(long value, int bytes, OutputStream out) throws IOException
    {
        for (int i = bytes - 1; i >= 0; i--)
            out.write((int) (value >>> (i * 8)));
    }
}
