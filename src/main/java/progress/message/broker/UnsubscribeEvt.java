package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

/**
 * The event of a durable subscription ended, with what was stored for it.
 * The active broker of a replicated pair sends it to the standby, which
 * ends the subscription too.
 */
public class UnsubscribeEvt extends LogEvent
{
    private long m_id;

    UnsubscribeEvt(long subscriptionId)
    {
        m_id = subscriptionId;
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
