package progress.message.jimpl;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import javax.jms.JMSException;

import progress.message.jclient.DeliveryMode;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.Subject;

/**
 * A JMS message whose body is a stream of bytes.
 */
public class BytesMessage
{
    private Topic m_destination = null;
    private int m_deliveryMode = DeliveryMode.PERSISTENT;
    private final ByteArrayOutputStream m_body = new ByteArrayOutputStream();
    private final Hashtable m_properties = new Hashtable();

    public void setJMSDestination(Topic destination) throws JMSException
    {
        m_destination = destination;
    }

    /**
     * @exception JMSException if mode is not PERSISTENT, NON_PERSISTENT or
     *            DISCARDABLE
     */
    public void setJMSDeliveryMode(int mode) throws JMSException
    {
        if (mode != DeliveryMode.PERSISTENT && mode != DeliveryMode.NON_PERSISTENT && mode != DeliveryMode.DISCARDABLE)
            throw new JMSException("Invalid delivery mode: " + mode);
        m_deliveryMode = mode;
    }

    public void setIntProperty(String name, int value) throws JMSException
    {
        m_properties.put(name, Integer.valueOf(value));
    }

    public void writeBytes(byte[] value) throws JMSException
    {
        m_body.write(value, 0, value.length);
    }

    /**
     * The message as the broker takes it: persistent messages get a
     * persistent label.
     */
    public Envelope getEnvelope() throws JMSException
    {
        if (m_destination == null)
            throw new JMSException("The message has no destination");
        Message msg = new Message();
        msg.setSubject(new Subject(m_destination.getTopicName()));
        msg.setBody(m_body.toByteArray());
        msg.getProperties().putAll(m_properties);
        Label label = new Label();
        label.setPersistent(m_deliveryMode == DeliveryMode.PERSISTENT);
        return new Envelope(msg, label);
    }
}
