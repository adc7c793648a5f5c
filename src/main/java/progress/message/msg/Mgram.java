/*
 * Stand-in for the broker's own wire format: a plain mgram. It holds a type,
 * the channel of the connection it is for, flags, priority, expiration,
 * subject, reply subject, request, subscription and delivery ids, an error
 * id, a message's id and time, properties and a body; MgramConverter writes
 * it field by field. An operation mgram, and a replicated one, also carry an
 * operation type and the mgrams of the operation; a state event mgram
 * carries its event in its body, as its type code, sequence number and body.
 */
package progress.message.msg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.broker.LogManager;
import progress.message.jclient.Message;
import progress.message.util.MemoryUtil;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.ISubject;
import progress.message.zclient.Subject;
import progress.message.zclient.IStateEvent;

public final class Mgram implements IMgram, IOperationHandle, IStateEventHandle, IReplicatedMgramHandle
{
    static final int REQUEST = 1;
    static final int REPLY = 2;
    static final int GUARANTEED = 4;
    static final int PERSISTENT = 8;
    static final int SUCCESSOR = 16;
    static final int DISCARDABLE = 32;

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
    // a message's id, as the broker that took it from its publisher gave it:
    // that broker's id, a number no other message there has, and the time
    long m_brokerId;
    long m_localId;
    long m_timestamp;
    Hashtable m_properties = new Hashtable();
    byte[] m_body = new byte[0];
    int m_operationType;
    // the mgrams of an operation, or the one of a replicated mgram
    LinkedList m_mgrams = null;
    // the event of a state event mgram, once read from the body
    private IStateEvent m_event = null;
    // the broker's own data, not on the wire
    private final BrokerHandle m_brokerHandle = new BrokerHandle();

    private static final int BASE_SIZE = MemoryUtil.estimateBaseSize(Mgram.class) + MemoryUtil.estimateBaseSize(BrokerHandle.class);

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
        m.m_brokerId = m_brokerId;
        m.m_localId = m_localId;
        m.m_timestamp = m_timestamp;
        m.m_properties = m_properties;
        m.m_body = m_body;
        m.m_operationType = m_operationType;
        m.m_mgrams = m_mgrams;
        m.m_brokerHandle.m_senderID = m_brokerHandle.m_senderID;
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

    /** The plain format protects none. */
    public boolean isSecure()
    {
        return false;
    }

    public void setMgramNonSecure()
    {
    }

    /** What the payload output writes is part of the body at once. */
    public void sync()
    {
    }

    public void setReliable()
    {
        setFlag(GUARANTEED, false);
    }

    public boolean isJMSPersistent()
    {
        return flag(PERSISTENT);
    }

    public boolean isSuccessor()
    {
        return flag(SUCCESSOR);
    }

    public void setSuccessor(boolean successor)
    {
        setFlag(SUCCESSOR, successor);
    }

    public byte getPriority()
    {
        return (byte) m_priority;
    }

    public long getTTE()
    {
        return m_expiration;
    }

    public boolean isTTE()
    {
        return m_expiration != 0;
    }

    /** The format has no such flag: an mgram never stays past its expiration. */
    public boolean getNoOutqueueExpire()
    {
        return false;
    }

    /** Whether it may be dropped where a client's out queue is full (its label's). */
    public boolean isDiscardable()
    {
        return flag(DISCARDABLE);
    }

    /** This broker is not one of a replicated pair. */
    public boolean isNonPersistentReplicated()
    {
        return false;
    }

    public ISubject getSubject()
    {
        return m_subject == null ? null : new Subject(m_subject);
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

    public long getGuarenteedTrackingNum()
    {
        return m_deliveryId;
    }

    public void setGuarenteedTrackingNum(long tracking)
    {
        m_deliveryId = tracking;
    }

    public int getErrorId()
    {
        return m_errorId;
    }

    /** Each has its sideband: its properties and the header values of its fields. */
    public boolean hasSidebandData()
    {
        return true;
    }

    public ISidebandData getSidebandData()
    {
        return new Sideband();
    }

    public ISidebandData getSidebandDataReadOnly()
    {
        return new Sideband();
    }

    public byte[] getBody()
    {
        return m_body;
    }

    public ObjectInput getPayloadInputStreamHandle()
    {
        return new PayloadInput(m_body);
    }

    public ObjectOutput getPayloadOutputStreamHandle()
    {
        return new PayloadOutput();
    }

    public int networkLength()
    {
        return 4 + MgramConverter.toBytes(this).length;
    }

    public int memoryLength()
    {
        int strings = (m_subject == null ? 0 : m_subject.length()) + (m_replySubject == null ? 0 : m_replySubject.length());
        return BASE_SIZE + 2 * strings + m_body.length;
    }

    public int getLimiterSize()
    {
        return memoryLength();
    }

    public int getEnqueuedSize()
    {
        return memoryLength();
    }

    public IBrokerHandle getBrokerHandle()
    {
        return m_brokerHandle;
    }

    public IBatchHandle getBatchHandle()
    {
        return null;
    }

    public IOperationHandle getOperationHandle()
    {
        return m_type == OPERATION ? this : null;
    }

    public IStateEventHandle getStateEventHandle()
    {
        return m_type == STATE_EVENT ? this : null;
    }

    public IReplicatedMgramHandle getReplicatedMgramHandle()
    {
        return m_type == REPLICATED ? this : null;
    }

    public int getOperationType()
    {
        return m_operationType;
    }

    public LinkedList getMgramList()
    {
        return m_mgrams;
    }

    public void addMgram(IMgram m)
    {
        m_mgrams.add(m);
    }

    public int getMgramListNetworkLength()
    {
        int length = 0;
        for (Iterator it = m_mgrams.iterator(); it.hasNext(); )
            length += ((IMgram) it.next()).networkLength();
        return length;
    }

    public IMgram getReplicatedMgram()
    {
        return (IMgram) m_mgrams.getFirst();
    }

    /**
     * The event, read from the body the first time.
     *
     * @exception IllegalStateException if the body holds no event the log knows
     */
    public synchronized IStateEvent getStateEvent()
    {
        if (m_event == null)
        {
            try
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(m_body));
                short type = in.readShort();
                long seqNo = in.readLong();
                m_event = LogManager.readEvent(type, Arrays.copyOfRange(m_body, 10, m_body.length));
                m_event.setSeqNo(seqNo);
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }
        return m_event;
    }

    /** Makes this a state event mgram of evt. */
    void setStateEvent(IStateEvent evt, boolean tteTTLConvert) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(10 + evt.length());
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(evt.type());
        out.writeLong(evt.getSeqNo());
        evt.writeToStream(out, tteTTLConvert);
        out.flush();
        m_body = bytes.toByteArray();
        m_event = evt;
    }

    public String toString()
    {
        return "Mgram type " + m_type + " channel " + m_channel + " subject " + m_subject;
    }

    /**
     * The broker's data of the mgram; its sequence number in the store is
     * its tracking number.
     */
    private final class BrokerHandle implements IBrokerHandle
    {
        long m_senderID = -1;
        long m_dbTracking = -1;
        int m_trackedSize;
        boolean m_fromDB;
        boolean m_fromRemoteBroker;
        boolean m_guarFormatIncorrect;
        Hashtable m_subjectFilters = null;
        String m_localQueueName = null;
        long m_ptpEnqueueTime = 0;

        public long getSenderID()
        {
            return m_senderID;
        }

        /** The plain format encrypts none. */
        public boolean isEncrypted()
        {
            return false;
        }

        public void decryptMessageWithMessageKey(IMessageProtection mp)
        {
        }

        public void setSenderID(long senderID)
        {
            m_senderID = senderID;
        }

        public long getDbTracking()
        {
            return m_dbTracking;
        }

        public void setDbTracking(long tracking)
        {
            m_dbTracking = tracking;
        }

        public long getSequenceNumber()
        {
            return m_dbTracking;
        }

        public int getTrackedSize()
        {
            return m_trackedSize;
        }

        public void setTrackedSize(int size)
        {
            m_trackedSize = size;
        }

        public boolean isFromDB()
        {
            return m_fromDB;
        }

        public void setFromDB(boolean fromDB)
        {
            m_fromDB = fromDB;
        }

        public void setFromRemoteBroker(boolean fromRemoteBroker)
        {
            m_fromRemoteBroker = fromRemoteBroker;
        }

        public void setGuarFormatIncorrect(boolean incorrect)
        {
            m_guarFormatIncorrect = incorrect;
        }

        public void addSubjectFilter(Object filterId, Object filter)
        {
            if (m_subjectFilters == null)
                m_subjectFilters = new Hashtable();
            m_subjectFilters.put(filterId, filter);
        }

        public String getLocalQueueName()
        {
            return m_localQueueName;
        }

        public void setLocalQueueName(String queueName)
        {
            m_localQueueName = queueName;
        }

        public long getPtpEnqueueTime()
        {
            return m_ptpEnqueueTime;
        }

        public void setPtpEnqueueTime(long time)
        {
            m_ptpEnqueueTime = time;
        }

        public boolean isTxnEOFMarker()
        {
            return m_type == TXN_EOF_MARKER;
        }
    }

    /** Reads the body; an object in it is its serialized form after its length. */
    private static final class PayloadInput extends DataInputStream implements ObjectInput
    {
        PayloadInput(byte[] body)
        {
            super(new ByteArrayInputStream(body));
        }

        public Object readObject() throws ClassNotFoundException, IOException
        {
            byte[] bytes = new byte[readInt()];
            readFully(bytes);
            return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
        }
    }

    /** Writes on at the end of the body, as PayloadInput reads it. */
    private final class PayloadOutput extends DataOutputStream implements ObjectOutput
    {
        PayloadOutput()
        {
            super(new OutputStream()
            {
                public void write(int b)
                {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                public void write(byte[] b, int off, int len)
                {
                    int length = m_body.length;
                    m_body = Arrays.copyOf(m_body, length + len);
                    System.arraycopy(b, off, m_body, length, len);
                }
            });
        }

        public void writeObject(Object obj) throws IOException
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(obj);
            out.close();
            writeInt(bytes.size());
            write(bytes.toByteArray());
        }
    }

    /** The sideband data: the message's id and time, its type (a property) and the properties. */
    private final class Sideband implements ISidebandData
    {
        public long getBrokerID()
        {
            return m_brokerId;
        }

        public long getConnectionAndLocalID()
        {
            return m_localId;
        }

        public long getTimestamp()
        {
            return m_timestamp;
        }

        public String getCorrelationID()
        {
            return null;
        }

        public String getType()
        {
            return (String) m_properties.get(Message.TYPE);
        }

        public Hashtable getProperties()
        {
            return m_properties;
        }
    }
}
