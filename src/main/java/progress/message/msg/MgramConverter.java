/*
 * Stand-in for the broker's own wire format, version 26: a plain mgram
 * written field by field. The stored form is the version byte, then the
 * fields (unserialize reads the fields, after the version byte); a frame on
 * a connection is an int length, then the stored form.
 * Frames are read exactly, with no read-ahead, and written flushed, so that
 * a socket may change hands between frames. An operation mgram, and a
 * replicated one, end with their operation type and the stored forms of the
 * mgrams they carry, each after its length.
 */
package progress.message.msg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import progress.message.zclient.EMgramFormatError;

public final class MgramConverter implements IMgramConverter
{
    public static final byte VERSION = 26;

    /**
     * The session version that the client library and the broker speak
     * over this format: 27, where a routing connection exchanges the URLs
     * of the fault tolerant peers.
     */
    public static final byte SESSION_VERSION = 27;

    // a frame longer than this is taken for a format error
    private static final int MAX_FRAME = 64 * 1024 * 1024;

    /** The plain format takes no settings: its times stay in milliseconds. */
    public void initializeConverter(Hashtable settings)
    {
    }

    /** @param full no effect here: the whole mgram is always written */
    public void serialize(OutputStream out, IMgram m, boolean full) throws IOException
    {
        out.write(toBytes(m));
    }

    /**
     * Reads the fields that follow the version byte, which the caller
     * (MgramSerializer) read to choose this converter.
     *
     * @param full no effect here
     */
    public IMgram unserialize(InputStream in, boolean full) throws IOException, EMgramFormatError
    {
        return readFields(new DataInputStream(in));
    }

    public void deliver(IMgram m, OutputStream out) throws IOException
    {
        byte[] bytes = toBytes(m);
        ByteArrayOutputStream frame = new ByteArrayOutputStream(bytes.length + 4);
        new DataOutputStream(frame).writeInt(bytes.length);
        frame.write(bytes);
        synchronized (out)
        {
            frame.writeTo(out);
            out.flush();
        }
    }

    public IMgram createMgram(InputStream in) throws IOException, EMgramFormatError
    {
        DataInputStream din = new DataInputStream(in);
        int length = din.readInt();
        if (length <= 0 || length > MAX_FRAME)
            throw new EMgramFormatError("Bad frame length " + length);
        byte[] bytes = new byte[length];
        din.readFully(bytes);
        DataInputStream body = new DataInputStream(new ByteArrayInputStream(bytes));
        IMgram m = read(body);
        if (body.available() != 0)
            throw new EMgramFormatError("Frame longer than its mgram");
        return m;
    }

    static byte[] toBytes(IMgram im)
    {
        Mgram m = (Mgram) im;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeByte(VERSION);
            out.writeByte(m.m_type);
            out.writeInt(m.m_channel);
            out.writeInt(m.m_flags);
            out.writeByte(m.m_priority);
            out.writeLong(m.m_expiration);
            writeString(out, m.m_subject);
            writeString(out, m.m_replySubject);
            out.writeLong(m.m_requestId);
            out.writeLong(m.m_subscriptionId);
            out.writeLong(m.m_deliveryId);
            out.writeInt(m.m_errorId);
            out.writeLong(m.m_brokerId);
            out.writeLong(m.m_localId);
            out.writeLong(m.m_timestamp);
            out.writeInt(m.m_properties.size());
            for (Iterator it = m.m_properties.entrySet().iterator(); it.hasNext(); )
            {
                Map.Entry e = (Map.Entry) it.next();
                out.writeUTF((String) e.getKey());
                writeValue(out, e.getValue());
            }
            out.writeInt(m.m_body.length);
            out.write(m.m_body);
            if (m.m_mgrams != null)
            {
                out.writeInt(m.m_operationType);
                out.writeInt(m.m_mgrams.size());
                for (Iterator it = m.m_mgrams.iterator(); it.hasNext(); )
                {
                    byte[] nested = toBytes((IMgram) it.next());
                    out.writeInt(nested.length);
                    out.write(nested);
                }
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static IMgram read(DataInputStream in) throws IOException, EMgramFormatError
    {
        byte version = in.readByte();
        if (version != VERSION)
            throw new EMgramFormatError("Unsupported mgram version " + version);
        return readFields(in);
    }

    private static IMgram readFields(DataInputStream in) throws IOException, EMgramFormatError
    {
        Mgram m = new Mgram(in.readByte(), in.readInt());
        m.m_flags = in.readInt();
        m.m_priority = in.readByte();
        m.m_expiration = in.readLong();
        m.m_subject = readString(in);
        m.m_replySubject = readString(in);
        m.m_requestId = in.readLong();
        m.m_subscriptionId = in.readLong();
        m.m_deliveryId = in.readLong();
        m.m_errorId = in.readInt();
        m.m_brokerId = in.readLong();
        m.m_localId = in.readLong();
        m.m_timestamp = in.readLong();
        int n = in.readInt();
        if (n < 0)
            throw new EMgramFormatError("Bad property count " + n);
        for (int i = 0; i < n; i++)
        {
            String name = in.readUTF();
            m.m_properties.put(name, readValue(in));
        }
        int length = in.readInt();
        if (length < 0 || length > MAX_FRAME)
            throw new EMgramFormatError("Bad body length " + length);
        m.m_body = new byte[length];
        in.readFully(m.m_body);
        if (m.m_type == IMgram.OPERATION || m.m_type == IMgram.REPLICATED)
        {
            m.m_operationType = in.readInt();
            n = in.readInt();
            if (n < 0)
                throw new EMgramFormatError("Bad mgram count " + n);
            m.m_mgrams = new LinkedList();
            for (int i = 0; i < n; i++)
            {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                m.m_mgrams.add(read(new DataInputStream(new ByteArrayInputStream(bytes))));
            }
        }
        return m;
    }

    private static void writeString(DataOutput out, String s) throws IOException
    {
        out.writeBoolean(s != null);
        if (s != null)
            out.writeUTF(s);
    }

    private static String readString(DataInput in) throws IOException
    {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeValue(DataOutput out, Object v) throws IOException
    {
        if (v instanceof Integer)
        {
            out.writeByte('I');
            out.writeInt((Integer) v);
        }
        else if (v instanceof Long)
        {
            out.writeByte('J');
            out.writeLong((Long) v);
        }
        else if (v instanceof Boolean)
        {
            out.writeByte('Z');
            out.writeBoolean((Boolean) v);
        }
        else if (v instanceof Double)
        {
            out.writeByte('D');
            out.writeDouble((Double) v);
        }
        else
        {
            out.writeByte('S');
            out.writeUTF(String.valueOf(v));
        }
    }

    private static Object readValue(DataInput in) throws IOException, EMgramFormatError
    {
        byte kind = in.readByte();
        switch (kind)
        {
            case 'I':
                return in.readInt();
            case 'J':
                return in.readLong();
            case 'Z':
                return in.readBoolean();
            case 'D':
                return in.readDouble();
            case 'S':
                return in.readUTF();
            default:
                throw new EMgramFormatError("Bad property kind " + kind);
        }
    }
}
