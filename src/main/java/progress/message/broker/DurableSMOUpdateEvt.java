/*
 * Log event recording that a durable client's ownership moved from a previous broker id to a
 * restoring broker id; replay hands the three ids to RecoveryMgr.redoDurableSMOUpdate.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

class DurableSMOUpdateEvt extends LogEvent 
{
    private long m_restoringBrokerId = -1;
    private long m_id = -1;
    private long m_previousBrokerId = -1;

    DurableSMOUpdateEvt(long id, long previousBrokerId, 
        long restoringBrokerId) 
    {
        m_id = id;
        m_previousBrokerId = previousBrokerId;
        m_restoringBrokerId = restoringBrokerId;
    }
    
    /**
     * Used before readBodyFromStream fills the fields; until then each id keeps its -1 default.
     */
    DurableSMOUpdateEvt() 
    {
        
    }
    
    protected int memSizeBody() 
    {
        // m_id = 8, m_restoringBrokerId = 8, m_previousBrokerId = 8
        // 8*3 = 24
        return 24;
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected int serializedSizeBody() 
    {
        // The body is always three 8-byte longs, so the in-memory and serialized sizes are both
        // 24.
        return memSizeBody();
    }

    protected void readBodyFromStream(InputStream in,boolean tteTTLConvert) throws IOException 
    {
        // The stream order is id, previous broker id, restoring broker id, which differs from the
        // field declaration order; reads and writes must stay in this order.
        m_id = StreamUtil.readLong(in);
        m_previousBrokerId = StreamUtil.readLong(in);
        m_restoringBrokerId = StreamUtil.readLong(in);
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes)
	    throws ELogEventTooLong, java.io.IOException 
    {
        // A body that cannot fit completely in maxbytes is refused with ELogEventTooLong.
        if (maxbytes < serializedSizeBody())
        {
            throw new ELogEventTooLong(this);
        }
        writeBody(os);
    }

    private void writeBody(OutputStream os) throws IOException
    {
        StreamUtil.writeLong(m_id, os);
        StreamUtil.writeLong(m_previousBrokerId, os);
        StreamUtil.writeLong(m_restoringBrokerId, os);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
	    throws IOException 
    {
        writeBody(os);
    }

    public short type() 
    {
        return 73;
    }

    public void redo(RecoveryMgr rm) 
    {
        rm.redoDurableSMOUpdate(m_id, m_previousBrokerId, m_restoringBrokerId);
    }

    public String toString()
    {
        return super.toString() + "DurableSMOUpdateEvt cid: " + m_id + 
            " previous brokerId: " + m_previousBrokerId +
            " restoring brokerId: " + m_restoringBrokerId;
    }

    public boolean usesClientRegistry()
    {
        return true;
    }

    /**
     * Besides the client registry, this event also reports that it uses the subscription table.
     */
    public boolean usesSubscriptionTable()
    {
        return true;
    }

    public long getClientID()
    {
        return m_id;
    }
}
