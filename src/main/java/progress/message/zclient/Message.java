package progress.message.zclient;

import java.io.IOException;

/**
 * A message: its subject and its body.
 */
public class Message
{
    private ISubject m_subject;
    private byte[] m_body = new byte[0];

    public ISubject getSubject()
    {
        return m_subject;
    }

    public void setSubject(ISubject subject)
    {
        m_subject = subject;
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
