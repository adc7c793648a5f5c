package progress.message.broker;

import java.util.List;

import progress.message.dbq.IQueryCancelCheck;
import progress.message.msg.IMgram;

/**
 * Restores to a client context what the store keeps for it, as a client
 * takes a durable subscription: it logs the restore's begin, puts the stored
 * messages on the context's out queue in batches of RESTORE_MSGS_COUNT, each
 * batch once the one before is acknowledged, and logs the end once none is
 * left. A restore whose client leaves first is cancelled, and
 * MsgRestoreMgr.clearRestoreState ends it.
 */
final class ClientMsgRestorer extends MsgRestorer implements IQueryCancelCheck
{
    private final ClientContext m_cc;
    private final boolean m_remote;
    private final boolean m_SMO;
    private final boolean m_replicateOnly;
    private final MsgRestorePos m_pos = new MsgRestorePos();
    private long m_maxDBSequenceNumber = -1;
    private int m_unacknowledged = 0;
    private boolean m_cancelled = false;

    ClientMsgRestorer(ClientContext cc, boolean remote, boolean SMO, boolean replicateOnly)
    {
        super(cc);
        m_cc = cc;
        m_remote = remote;
        m_SMO = SMO;
        m_replicateOnly = replicateOnly;
        setDaemon(true);
    }

    public void threadMain() throws Exception
    {
        s_msgRestoreMgr.beginRestore(m_cc, m_remote, m_SMO, m_replicateOnly);
        int count = Config.RESTORE_MSGS_COUNT > 0 ? Config.RESTORE_MSGS_COUNT : 400;
        List batch;
        while ((batch = m_cc.nextRestoreBatch(this, m_pos, count)) != null)
        {
            MgRsContainer msgs = new MgRsContainer(m_cc, batch);
            msgs.setMsgRestorer(this);
            IMgram m;
            while ((m = msgs.getNextMgram(this)) != null)
            {
                m_pos.update(m);
                synchronized (this)
                {
                    m_unacknowledged++;
                }
                if (!m_cc.addRestored(m, this))
                    return;
            }
            msgs.close();
            synchronized (this)
            {
                while (m_unacknowledged > 0 && !m_cancelled)
                    wait();
            }
        }
        if (!isDisconnecting())
            s_msgRestoreMgr.endRestore(m_cc.getId());
    }

    IClientContext getCC()
    {
        return m_cc;
    }

    void messageSkipped(long msgId, long seqno)
    {
        m_pos.update(msgId, seqno);
    }

    synchronized void cancelRestore()
    {
        m_cancelled = true;
        notifyAll();
    }

    synchronized boolean isDisconnecting()
    {
        return m_cancelled;
    }

    /** A message was acknowledged, or expired: one restored counts as done. */
    synchronized void acknowledge(IMgram mg)
    {
        if (mg.getBrokerHandle().isFromDB() && m_unacknowledged > 0)
        {
            m_unacknowledged--;
            notifyAll();
        }
    }

    synchronized void setMaxDBSequenceNumber(long seqNo)
    {
        m_maxDBSequenceNumber = seqNo;
    }

    synchronized long getMaxDBSequenceNumber()
    {
        return m_maxDBSequenceNumber;
    }

    public boolean cancelQuery()
    {
        return isDisconnecting();
    }

    public void beginDbWork()
    {
    }

    public void endDbWork()
    {
    }
}
