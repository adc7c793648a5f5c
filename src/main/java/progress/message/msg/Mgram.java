/*
 * Stand-in for the broker's own wire format: a plain mgram. It holds a type,
 * the channel of the connection it is for, flags, priority, expiration,
 * subject, reply subject, request, subscription and delivery ids, an error
 * id, properties and a body; MgramConverter writes it field by field.
 */
package progress.message.msg;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.util.Hashtable;

import progress.message.zclient.ISidebandData;

public final class Mgram implements IMgram
{
    static final int REQUEST = 1;
    static final int REPLY = 2;
    static final int GUARANTEED = 4;
    static final int PERSISTENT = 8;
    static final int SUCCESSOR = 16;

    int m_type;
    int m_channel;
    int m_flags;
    int m_priority = 4;
    long m_expiration;
    String m_subject;
    String m_replySubject;
    long m_requestId;
    long m_subscriptionId;
    long m_deliveryId;
    int m_errorId;
    Hashtable m_properties = new Hashtable();
    byte[] m_body = new byte[0];

    Mgram(int type, int channel)
    {
        m_type = type;
        m_channel = channel;
    }

    /**
     * A copy that shares the body and properties, for delivery to another
     * channel.
     */
    Mgram copy()
    {
        Mgram m = new Mgram(m_type, m_channel);
        m.m_flags = m_flags;
        m.m_priority = m_priority;
        m.m_expiration = m_expiration;
        m.m_subject = m_subject;
        m.m_replySubject = m_replySubject;
        m.m_requestId = m_requestId;
        m.m_subscriptionId = m_subscriptionId;
        m.m_deliveryId = m_deliveryId;
        m.m_errorId = m_errorId;
        m.m_properties = m_properties;
        m.m_body = m_body;
        return m;
    }

    void setFlag(int flag, boolean on)
    {
        m_flags = on ? m_flags | flag : m_flags & ~flag;
    }

    private boolean flag(int flag)
    {
        return (m_flags & flag) != 0;
    }

    public int getType()
    {
        return m_type;
    }

    public byte getVersion()
    {
        return MgramConverter.VERSION;
    }

    public int getChannel()
    {
        return m_channel;
    }

    public boolean isRequest()
    {
        return flag(REQUEST);
    }

    public boolean isReply()
    {
        return flag(REPLY);
    }

    public boolean isGuarenteed()
    {
        return flag(GUARANTEED);
    }

    public boolean isJMSPersistent()
    {
        return flag(PERSISTENT);
    }

    public boolean isSuccessor()
    {
        return flag(SUCCESSOR);
    }

    public int getPriority()
    {
        return m_priority;
    }

    public long getTTE()
    {
        return m_expiration;
    }

    public String getSubject()
    {
        return m_subject;
    }

    public String getReplySubject()
    {
        return m_replySubject;
    }

    public long getRequestId()
    {
        return m_requestId;
    }

    public long getSubscriptionId()
    {
        return m_subscriptionId;
    }

    public long getDeliveryId()
    {
        return m_deliveryId;
    }

    public int getErrorId()
    {
        return m_errorId;
    }

    public boolean hasSidebandData()
    {
        return !m_properties.isEmpty();
    }

    public ISidebandData getSidebandData()
    {
        return new Sideband();
    }

    public byte[] getBody()
    {
        return m_body;
    }

    public DataInput getPayloadInputStreamHandle()
    {
        return new DataInputStream(new ByteArrayInputStream(m_body));
    }

    public int networkLength()
    {
        return 4 + MgramConverter.toBytes(this).length;
    }

    public String toString()
    {
        return "Mgram type " + m_type + " channel " + m_channel + " subject " + m_subject;
    }

    /** The sideband data: the properties; the plain format keeps no other header fields. */
    private final class Sideband implements ISidebandData
    {
        public long getBrokerID()
        {
            return 0;
        }

        public long getConnectionAndLocalID()
        {
            return m_requestId;
        }

        public long getTimestamp()
        {
            return 0;
        }

        public String getCorrelationID()
        {
            return null;
        }

        public String getType()
        {
            return null;
        }

        public Hashtable getProperties()
        {
            return m_properties;
        }
    }
}
