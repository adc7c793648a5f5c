package progress.message.broker;

import java.util.Iterator;

import progress.message.dbsc.data.IDbUndelData;

/**
 * Keeps track of the durable subscriptions whose stored messages are being
 * deleted, and trims a subscription's stored messages. This broker deletes a
 * subscription's messages as it deletes the subscription, so no deletion is
 * ever under way.
 */
public final class DeleteSubscriptionManager
{
    private final AgentRegistrar m_reg;

    DeleteSubscriptionManager(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    /**
     * The highest message id a deletion under way for the client cid has
     * removed, or -1 if there is none.
     */
    public long getMaxDeleteMsgId(long cid)
    {
        return -1;
    }

    /**
     * Removes the messages stored for the durable subscription cid at or
     * before trimDateTime (ms since the epoch).
     *
     * @return how many
     */
    int trim(long cid, long trimDateTime)
    {
        BrokerDatabase db = m_reg.getBrokerDatabase();
        ClientContext cc = m_reg.findContext(cid);
        DurableCCTracker tracker = cc == null ? null : cc.getTracker();
        int removed = 0;
        for (Iterator it = db.getMsgs(cid).iterator(); it.hasNext(); )
        {
            IDbUndelData d = (IDbUndelData) it.next();
            if (db.getSaveTime(d.getDbRef()) > trimDateTime)
                continue;
            db.deleteMsg(d.getMessageId());
            removed++;
            if (tracker != null)
                tracker.messageDeleted(d.getMessageSize(), d.getMessageId());
        }
        return removed;
    }

    /** A trim of the log (DurableTrimEvt), or of the active broker of a replicated pair, is done again. */
    void redoTrimEvt(long cid, long trimDateTime, boolean replicateOnly)
    {
        trim(cid, trimDateTime);
    }
}
