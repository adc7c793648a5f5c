package progress.message.zclient;

import java.io.IOException;
import java.util.Hashtable;

/**
 * A message: its subject, its properties and its body.
 */
public class Message
{
    private ISubject m_subject;
    private byte[] m_body = new byte[0];
    private final Hashtable m_properties = new Hashtable();

    public ISubject getSubject()
    {
        return m_subject;
    }

    public void setSubject(ISubject subject)
    {
        m_subject = subject;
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
        return m_body;
    }

    public void setBody(byte[] body)
    {
        m_body = body;
    }
}
