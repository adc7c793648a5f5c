package progress.message.jclient;

import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;

import progress.message.zclient.Envelope;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.Label;

/**
 * A JMS message without a body (of the body type MESSAGE): its destination,
 * header fields and properties; its subclasses add a body. getEnvelope gives
 * the client library's envelope that carries it: the header fields that the
 * wire format keeps no field for travel as properties, JMSType (TYPE), the
 * subject of JMSReplyTo (REPLY_TO) and the body type
 * (ISidebandData.BODY_TYPE).
 */
public class Message
{
    /** The body types. */
    public static final int MESSAGE = 1;
    public static final int BYTES = 2;
    public static final int TEXT = 3;
    public static final int XML = 4;

    public static final String TYPE = "JMSType";
    public static final String REPLY_TO = "JMSReplyTo";

    private Destination m_destination = null;
    private int m_deliveryMode = DeliveryMode.PERSISTENT;
    private int m_priority = 4;
    private long m_expiration = 0;
    protected final Hashtable m_properties = new Hashtable();
    protected byte[] m_body = new byte[0];

    protected int getBodyType()
    {
        return MESSAGE;
    }

    public void setJMSDestination(Destination destination) throws JMSException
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

    public int getJMSDeliveryMode()
    {
        return m_deliveryMode;
    }

    public void setJMSPriority(int priority)
    {
        m_priority = priority;
    }

    /** The time (ms since the epoch) after which it is not delivered; 0 for never. */
    public void setJMSExpiration(long expiration)
    {
        m_expiration = expiration;
    }

    public void setJMSReplyTo(Destination replyTo)
    {
        m_properties.put(REPLY_TO, subject(replyTo));
    }

    public void setJMSType(String type)
    {
        m_properties.put(TYPE, type);
    }

    public void setStringProperty(String name, String value) throws JMSException
    {
        m_properties.put(name, value);
    }

    public void setBooleanProperty(String name, boolean value) throws JMSException
    {
        m_properties.put(name, Boolean.valueOf(value));
    }

    public void setIntProperty(String name, int value) throws JMSException
    {
        m_properties.put(name, Integer.valueOf(value));
    }

    /** The subject of a queue ($Q.name) or topic. */
    private static String subject(Destination destination)
    {
        try
        {
            return destination instanceof Queue ? "$Q." + ((Queue) destination).getQueueName() : ((Topic) destination).getTopicName();
        }
        catch (JMSException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The message as the broker takes it: persistent messages get a
     * persistent label.
     */
    public Envelope getEnvelope() throws JMSException
    {
        if (m_destination == null)
            throw new JMSException("The message has no destination");
        progress.message.zclient.Message msg = new progress.message.zclient.Message(subject(m_destination));
        msg.setBody(m_body);
        msg.getProperties().putAll(m_properties);
        msg.getProperties().put(ISidebandData.BODY_TYPE, getBodyType());
        Label label = new Label();
        label.setPersistent(m_deliveryMode == DeliveryMode.PERSISTENT);
        label.setDiscardable(m_deliveryMode == DeliveryMode.DISCARDABLE);
        label.setPriority(m_priority);
        label.setExpirationTime(m_expiration);
        return new Envelope(msg, label);
    }
}
