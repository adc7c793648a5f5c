/*
 * Log event that records when a durable client disconnected and whether that disconnect is in
 * doubt; recovery replays it through RecoveryMgr.redoDurableDisconnect.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import progress.message.util.StreamUtil;

public class DurableDisconnectEvt extends LogEvent 
{
    private long m_id;
    private long m_disconnectTime = -1;
    private boolean m_inDoubt;

    DurableDisconnectEvt(long id, long disconnectTime, boolean inDoubt)
    {
        m_id = id;
        m_disconnectTime = disconnectTime;
        m_inDoubt = inDoubt;
    }

    /**
     * Used before readBodyFromStream fills the fields from a log or stream.
     */
    DurableDisconnectEvt()
    {

    }

    public short type()
    {
        return 61;
    }

    public boolean usesClientRegistry()
    {
        return true;
    }

    public long getClientID()
    {
        return m_id;
    }

    protected int memSizeBody()
    {
        // - m_id          8
        // - m_disconnectTime 8
        // - m_inDoubt     1
        return 17;
    }

    public int streamSizeBody()
    {
        return serializedSizeBody();
    }

    public int serializedSizeBody()
    {
        // Fixed 17-byte body: two 8-byte longs and a one-byte boolean.
        return 17;
    }

    protected void writeBodyToLog(OutputStream out, long maxbytes)
	    throws java.io.IOException, ELogEventTooLong 
    {
        // The whole fixed body must fit in the space offered, otherwise the event is rejected
        // rather than partly written.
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
        StreamUtil.writeLong(m_disconnectTime, os);
        StreamUtil.writeBoolean(m_inDoubt, os);
    }

    protected void writeBodyToStream(OutputStream os,boolean tteTTLConvert)
	    throws java.io.IOException 
    {
        writeBody(os);
    }

    protected void readBodyFromStream(InputStream in,boolean tteTTLConvert)
	    throws java.io.IOException 
    {
        // Fields are read in the same order writeBody writes them: id, disconnect time, in-doubt
        // flag.
        m_id = StreamUtil.readLong(in);
        m_disconnectTime = StreamUtil.readLong(in);
        m_inDoubt = StreamUtil.readBoolean(in);
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoDurableDisconnect(m_id, m_disconnectTime, m_inDoubt);
    }

    public String toString()
    {
        return super.toString() + "DisconnectConnect cid: " + m_id + 
            " Time: " + new Date(m_disconnectTime) +
            " in doubt: " + m_inDoubt;
    }
}
