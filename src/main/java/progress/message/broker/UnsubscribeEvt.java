package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.broker.gs.GSVirtualClock;
import progress.message.util.StreamUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;

/**
 * The event of a durable subscription ended, with what was stored for it.
 * The active broker of a replicated pair sends it to the standby, which
 * ends the subscription too. A global unsubscribe ends the subscription of
 * a remote broker's client context with one, not logged.
 */
public class UnsubscribeEvt extends LogEvent
{
    private long m_id;
    private boolean m_suppressCWADSPropagation = false;
    private ISubject m_subject;
    private GSVirtualClock m_virtualClock;

    UnsubscribeEvt(long subscriptionId)
    {
        m_id = subscriptionId;
    }

    /**
     * The end of the durable subscription subscriptionId on subject, as
     * another broker of the collective told of it (req, not used).
     */
    public UnsubscribeEvt(Envelope req, long subscriptionId, String subject)
    {
        m_id = subscriptionId;
    }

    /** Whether the other brokers of the collective are not told of it. */
    public void setSuppressCWADSPropagation(boolean suppress)
    {
        m_suppressCWADSPropagation = suppress;
    }

    boolean isSuppressCWADSPropagation()
    {
        return m_suppressCWADSPropagation;
    }

    /**
     * The end of the subscription of the remote broker's client context id
     * to subject, as the request req asks, at its virtual clock (null for none).
     */
    public UnsubscribeEvt(Envelope req, long id, ISubject subject, GSVirtualClock virtualClock)
    {
        m_id = id;
        m_subject = subject;
        m_virtualClock = virtualClock;
    }

    /** Used when reading an event back. */
    UnsubscribeEvt()
    {
    }

    public short type()
    {
        return 5;
    }

    public long getClientID()
    {
        return m_id;
    }

    public ISubject getSubject()
    {
        return m_subject;
    }

    public GSVirtualClock getVirtualClock()
    {
        return m_virtualClock;
    }

    protected int serializedSizeBody()
    {
        return 8;
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        StreamUtil.writeLong(m_id, os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        m_id = StreamUtil.readLong(in);
    }

    public void redo(RecoveryMgr rm)
    {
        AgentRegistrar.getAgentRegistrar().unsubscribe(m_id);
    }

    public String toString()
    {
        return super.toString() + "Durable subscription " + m_id + " ended";
    }
}
