package progress.message.zclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.Hashtable;

/**
 * A message: its subject, its properties and its body. The body may also
 * be written and read as a stream of values, each read in the order it was
 * written.
 */
public class Message
{
    private ISubject m_subject;
    private byte[] m_body = new byte[0];
    private final Hashtable m_properties = new Hashtable();
    private ByteArrayOutputStream m_written = null;
    private DataInputStream m_in = null;

    public Message()
    {
    }

    public Message(String subject)
    {
        setSubject(subject);
    }

    public ISubject getSubject()
    {
        return m_subject;
    }

    public void setSubject(ISubject subject)
    {
        m_subject = subject;
    }

    public void setSubject(String subject)
    {
        m_subject = new Subject(subject);
    }

    /**
     * The message's properties by name.
     */
    public Hashtable getProperties()
    {
        return m_properties;
    }

    /**
     * @exception IOException if the body cannot be read
     */
    public byte[] getBody() throws IOException
    {
        if (m_written != null)
        {
            m_body = m_written.toByteArray();
            m_written = null;
        }
        return m_body;
    }

    public void setBody(byte[] body)
    {
        m_body = body;
        m_written = null;
        m_in = null;
    }

    private ByteArrayOutputStream written()
    {
        if (m_written == null)
        {
            m_written = new ByteArrayOutputStream();
            m_written.write(m_body, 0, m_body.length);
        }
        return m_written;
    }

    private DataOutputStream out()
    {
        return new DataOutputStream(written());
    }

    private DataInputStream in() throws IOException
    {
        if (m_in == null)
            m_in = new DataInputStream(new ByteArrayInputStream(getBody()));
        return m_in;
    }

    /** Writes a byte; writing to memory cannot fail. */
    public void write(int v)
    {
        written().write(v);
    }

    /** Writes the bytes of b. */
    public void write(byte[] b) throws IOException
    {
        out().write(b);
    }

    public void writeUTF(String v) throws IOException
    {
        out().writeUTF(v);
    }

    /** Writes v as one byte, as DataOutput does; writing to memory cannot fail. */
    public void writeBoolean(boolean v)
    {
        written().write(v ? 1 : 0);
    }

    /** Writes v in eight bytes, high byte first, as DataOutput does. */
    public void writeLong(long v)
    {
        written().write(ByteBuffer.allocate(8).putLong(v).array(), 0, 8);
    }

    /**
     * Reads up to b.length bytes into b.
     *
     * @return how many it read, or -1 at the end of the body
     */
    public int read(byte[] b) throws IOException
    {
        return in().read(b);
    }

    public String readUTF() throws IOException
    {
        return in().readUTF();
    }

    public byte readByte() throws IOException
    {
        return in().readByte();
    }

    public boolean readBoolean() throws IOException
    {
        return in().readBoolean();
    }

    public long readLong() throws IOException
    {
        return in().readLong();
    }

    /** How many bytes of the body are left to read. */
    public int available() throws IOException
    {
        return in().available();
    }

    public void writeShort(int v) throws IOException
    {
        out().writeShort(v);
    }

    /** Writes v in four bytes, high byte first, as DataOutput does. */
    public void writeInt(int v)
    {
        written().write(ByteBuffer.allocate(4).putInt(v).array(), 0, 4);
    }

    /** Writes a serializable object. */
    public void writeObject(Object obj) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bytes);
        oos.writeObject(obj);
        oos.close();
        writeInt(bytes.size());
        out().write(bytes.toByteArray());
    }

    public short readShort() throws IOException
    {
        return in().readShort();
    }

    public int readInt() throws IOException
    {
        return in().readInt();
    }

    public Object readObject() throws IOException, ClassNotFoundException
    {
        byte[] bytes = new byte[readInt()];
        in().readFully(bytes);
        return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
    }

    /** A copy: its subject, properties and body, to be read from its start. */
    public Object protectedClone()
    {
        Message copy = new Message();
        copy.m_subject = m_subject;
        copy.m_properties.putAll(m_properties);
        try
        {
            copy.setBody(getBody().clone());
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return copy;
    }
}
