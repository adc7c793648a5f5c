/*
 * Log event recording a subscription trim for one durable client at a given time; replay sends it
 * to the registrar's delete subscription manager rather than to RecoveryMgr.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

public class DurableTrimEvt extends LogEvent 
{
    private long m_id;
    private long m_trimDateTime;

    DurableTrimEvt(long id, long trimDateTime)
    {
        m_id = id;
        m_trimDateTime = trimDateTime;
    }

    DurableTrimEvt()
    {

    }

    public short type()
    {
        return 151;
    }

    protected int memSizeBody()
    {
        // - m_id          8
        // - m_trimDateTime 8
        return 16;
    }

    public int streamSizeBody()
    {
        return serializedSizeBody();
    }

    /**
     * The body is always two 8-byte longs, 16 bytes.
     */
    public int serializedSizeBody()
    {
        return memSizeBody();
    }

    protected void writeBodyToLog(OutputStream out, long maxbytes)
	    throws java.io.IOException, ELogEventTooLong 
    {
        // The fixed body must fit entirely within maxbytes or ELogEventTooLong is thrown.
        if (maxbytes < serializedSizeBody())
        {
            throw new ELogEventTooLong(this);
        }
        writeBody(out);
    }

    private void writeBody(OutputStream os)
	    throws java.io.IOException 
    {
        StreamUtil.writeLong(m_id, os);
        StreamUtil.writeLong(m_trimDateTime, os);
    }

    protected void writeBodyToStream(OutputStream os,boolean tteTTLConvert)
	    throws java.io.IOException 
    {
        writeBody(os);
    }

    protected void readBodyFromStream(InputStream in,boolean tteTTLConvert)
	    throws java.io.IOException 
    {
        // Read order matches writeBody: client id, then trim time.
        m_id = StreamUtil.readLong(in);
        m_trimDateTime = StreamUtil.readLong(in);
    }

    public void redo(RecoveryMgr rm)
    {
        // Redo the subscription trim
        AgentRegistrar.getAgentRegistrar().
            getDeleteSubscriptionManager().
            redoTrimEvt(m_id, m_trimDateTime, isReplicateOnly());
    }

    public String toString()
    {
        return super.toString() + "DurableTrimEvt cid: " + m_id + 
            " MaxMessageId: " + m_trimDateTime;
    }
}
