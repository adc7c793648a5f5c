package progress.message.broker.durable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerDatabase;
import progress.message.dbsc.data.IDbUndelData;
import progress.message.msg.IMgram;
import progress.message.zclient.Envelope;

/**
 * A management browser of the messages stored for a durable subscription:
 * each browse lists the next ones, in the order they were stored.
 */
public class DurableBrowser
{
    private final long m_cid;
    private final String m_tracking;
    private final boolean m_isLocal;
    private long m_last = -1;
    private volatile long m_lastUsed = System.currentTimeMillis();
    private volatile int m_inactivityTimeout = 0;

    /**
     * @param cid the durable subscription's client context
     * @param tracking the name it is reserved under
     * @param isLocal whether it browses this broker's messages alone
     */
    public DurableBrowser(long cid, String tracking, boolean isLocal)
    {
        m_cid = cid;
        m_tracking = tracking;
        m_isLocal = isLocal;
    }

    /**
     * The next messages, at most maxMessages; none once all were listed.
     *
     * @exception EDurableOperationException 5 once its inactivity timeout ran out
     */
    public synchronized Collection browse(int maxMessages)
    {
        if (m_inactivityTimeout > 0 && System.currentTimeMillis() - m_lastUsed >= m_inactivityTimeout)
            throw new EDurableOperationException(5);
        m_lastUsed = System.currentTimeMillis();
        BrokerDatabase db = AgentRegistrar.getAgentRegistrar().getBrokerDatabase();
        ArrayList<IDurableHeaderInfo> result = new ArrayList<IDurableHeaderInfo>();
        for (Iterator it = db.getMsgs(m_cid).iterator(); it.hasNext() && result.size() < maxMessages; )
        {
            IDbUndelData d = (IDbUndelData) it.next();
            IMgram m = d.getMessageId() > m_last ? db.getMgram(null, d.getDbRef(), 0, 0, null) : null;
            if (m == null)
                continue;
            m_last = d.getMessageId();
            result.add(headerInfo(m, d.getMessageSize()));
        }
        return result;
    }

    /** The header of the stored message m of size bytes. */
    public static IDurableHeaderInfo headerInfo(final IMgram m, final int size)
    {
        final String id = Envelope.getMessageID(m).substring(3);
        return new IDurableHeaderInfo()
        {
            public String getJMSMessageID()
            {
                return id;
            }

            public int getPriority()
            {
                return m.getPriority();
            }

            public int getSize()
            {
                return size;
            }
        };
    }

    /** After timeout ms without a browse it is closed; 0 for never. */
    public void setInactivityTimeout(int timeout)
    {
        m_inactivityTimeout = timeout;
        m_lastUsed = System.currentTimeMillis();
    }

    public String toString()
    {
        return "DurableBrowser " + m_tracking + " of " + m_cid + (m_isLocal ? " (local)" : "");
    }
}
