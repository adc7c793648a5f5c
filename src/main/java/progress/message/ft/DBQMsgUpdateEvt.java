package progress.message.ft;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import progress.message.broker.LogEvent;
import progress.message.broker.RecoveryMgr;

/**
 * Tells, on the standby broker, whether queue messages a caller asked
 * about are still stored (status 0) or not (1), once StandbyDBQMsgs knows
 * it. It goes through the replication reader's queue, after the events
 * before it, and is not logged.
 */
public class DBQMsgUpdateEvt extends LogEvent
{
    private short m_status;
    private ArrayList<Long> m_trackingNums = new ArrayList<Long>();

    DBQMsgUpdateEvt(Long trackingNum, short status)
    {
        m_trackingNums.add(trackingNum);
        m_status = status;
    }

    /** @param trackingNums the tracking numbers, as its keys */
    DBQMsgUpdateEvt(Map trackingNums, short status)
    {
        for (Iterator it = trackingNums.keySet().iterator(); it.hasNext(); )
            m_trackingNums.add((Long) it.next());
        m_status = status;
    }

    public short type()
    {
        return 121;
    }

    protected int serializedSizeBody()
    {
        return 2 + 4 + 8 * m_trackingNums.size();
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        DataOutputStream out = new DataOutputStream(os);
        out.writeShort(m_status);
        out.writeInt(m_trackingNums.size());
        for (int i = 0; i < m_trackingNums.size(); i++)
            out.writeLong(m_trackingNums.get(i));
        out.flush();
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        DataInputStream din = new DataInputStream(in);
        m_status = din.readShort();
        m_trackingNums = new ArrayList<Long>();
        for (int n = din.readInt(); n > 0; n--)
            m_trackingNums.add(din.readLong());
    }

    /** The broker keeps no callers waiting for it beyond its debug output. */
    public void redo(RecoveryMgr rm)
    {
        if (DEBUG)
            debug(toString());
    }

    public String toString()
    {
        return super.toString() + "Queue messages " + m_trackingNums + (m_status == 0 ? " stored" : " not stored");
    }
}
