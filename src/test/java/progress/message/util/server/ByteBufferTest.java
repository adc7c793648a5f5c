/*
 * Checks the server ByteBuffer and its stream wrappers. Values written through
 * ByteBufferOutputStream arrive in two chunks; a long read that is cut short fails, is rewound to
 * a mark, and succeeds once merge joins the second chunk. split and merge must reproduce the
 * original bytes. Short reads and overlong UTF strings must raise exceptions.
 */
package progress.message.util.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataOutput;
import java.io.EOFException;
import java.io.UTFDataFormatException;

import org.junit.Test;

public class ByteBufferTest
{
    @Test
    public void writtenValuesReadBackAcrossASplitRead() throws Exception
    {
        ByteBufferOutputStream out = new ByteBufferOutputStream();
        out.writeInt(0x01020304);
        out.writeLong(-2L);
        out.writeUTF("h\u00e9llo");
        out.writeBoolean(true);
        // 21 bytes: int 4, long 8, UTF 2 length bytes plus 6 data bytes ('é' takes two), and
        // boolean 1.
        byte[] bytes = out.toByteArray();

        // the bytes arrive in two reads, the second one splitting the long
        ByteBuffer netIn = new ByteBuffer(4);
        // The first 7 bytes: the whole int plus 3 of the long's 8 bytes.
        netIn.write(bytes, 7);
        assertEquals(0x01020304, netIn.readInt());
        // Marks the position before the long so that a failed read can rewind to it.
        netIn.markRead();
        try
        {
            netIn.readLong();
            fail("a long read from 3 bytes");
        }
        catch (EOFException expected)
        {
            // Returns to the long's first byte, so the complete long can be read after the merge.
            netIn.gotoMarkedRead();
        }
        ByteBuffer rest = new ByteBuffer();
        rest.write(bytes, 7, bytes.length - 7);
        netIn.merge(rest);
        // 21 - 4 = 17 bytes remain unread after the second chunk joins.
        assertEquals(bytes.length - 4, netIn.countUnread());

        // Reads the backing array from the current read offset, for exactly the unread count.
        ByteBufferInputStream in = new ByteBufferInputStream(netIn.buffer(), netIn.countRead(), netIn.countUnread());
        assertEquals(-2L, in.readLong());
        assertEquals("h\u00e9llo", in.readUTF());
        assertEquals(true, in.readBoolean());
        assertEquals(-1, in.read());

        // Merging the parts in order must give back the original 21 bytes.
        ByteBuffer[] parts = new ByteBuffer(bytes).split(5);
        ByteBuffer whole = new ByteBuffer();
        for (int i = 0; i < parts.length; i++)
            whole.merge(parts[i]);
        assertArrayEquals(bytes, whole.data());
    }

    @Test
    public void shortReadsAndLongStringsAreRefused() throws Exception
    {
        try
        {
            new ByteBufferInputStream(new byte[3]).readFully(new byte[4]);
            fail("4 bytes read from 3");
        }
        catch (EOFException expected)
        {
        }
        try
        {
            // Offset 2 and length 4 still need 4 bytes, but only 3 are available.
            new ByteBufferInputStream(new byte[3]).readFully(new byte[8], 2, 4);
            fail("4 bytes read from 3");
        }
        catch (EOFException expected)
        {
        }

        ByteBufferOutputStream out = new ByteBufferOutputStream();
        out.writeInt(7);
        try
        {
            ((DataOutput) out).writeUTF(new String(new char[65536]).replace('\0', 'a'));
            fail("a string of 65536 bytes written");
        }
        catch (UTFDataFormatException expected)
        {
        }
        // After the refused write, the stream still reads back as the int followed by "b", so the
        // failed write added no bytes.
        out.writeUTF("b");
        ByteBufferInputStream in = new ByteBufferInputStream(out.toByteArray());
        assertEquals(7, in.readInt());
        assertEquals("b", in.readUTF());
    }
}
