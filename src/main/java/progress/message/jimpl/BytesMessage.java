package progress.message.jimpl;

import java.util.Arrays;

import javax.jms.JMSException;

/**
 * A JMS message whose body is a stream of bytes.
 */
public class BytesMessage extends progress.message.jclient.Message
{
    protected int getBodyType()
    {
        return BYTES;
    }

    public void writeBytes(byte[] value) throws JMSException
    {
        int length = m_body.length;
        m_body = Arrays.copyOf(m_body, length + value.length);
        System.arraycopy(value, 0, m_body, length, value.length);
    }
}
