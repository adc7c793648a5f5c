package progress.message.broker;

import java.util.ArrayList;

import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;

/**
 * Redoes, at the broker's start, each event that the recovery log replays;
 * on the standby broker of a replicated pair, each event the active sends.
 */
public class RecoveryMgr extends DebugObject implements EventListener
{
    private final BrokerDatabase m_db;
    private final IDBQMsgs m_dbQMsgs;

    RecoveryMgr(BrokerDatabase db)
    {
        this(db, null);
    }

    /**
     * @param dbQMsgs the ids of the queue messages stored, which the standby
     *        broker of a replicated pair keeps as it redoes the active's
     *        events; null at the start
     */
    public RecoveryMgr(BrokerDatabase db, IDBQMsgs dbQMsgs)
    {
        super("RecoveryMgr");
        m_db = db;
        m_dbQMsgs = dbQMsgs;
    }

    public void onLogEventRead(LogEvent ev, long offset, long buffer_size)
    {
        if (DEBUG)
            debug("redo " + ev);
        ev.redo(this);
    }

    public void onEndLog(long largest_offset_written)
    {
        if (DEBUG)
            debug("end of log at " + largest_offset_written);
    }

    /**
     * A message was delivered and acknowledged: it leaves the store, if it
     * is still there.
     */
    void redoMsgDelivered(long tracking)
    {
        m_db.deleteMsg(tracking);
    }

    /**
     * A queue message was acknowledged: with hasDelete, it leaves the store,
     * if it is still there.
     *
     * @param replicated whether the event came from the peer of a replicated pair
     */
    void redoQueueMsgAcked(long tracking, boolean hasDelete, boolean replicated)
    {
        if (!hasDelete)
            return;
        m_db.deleteMsg(tracking);
        if (m_dbQMsgs != null)
            m_dbQMsgs.remove(tracking);
    }

    /**
     * A message was stored: for the client cid, or for the queue queueName.
     */
    void redoMsgSaved(long cid, String queueName, IMgram m, boolean redelivered)
    {
        if (queueName == null)
        {
            m_db.save(cid, m, false, redelivered);
            return;
        }
        m_db.saveQueueMsg(queueName, m);
        if (m_dbQMsgs != null)
            m_dbQMsgs.add(m.getGuarenteedTrackingNum());
    }

    /**
     * A message was received from the routing node node, where its tracking
     * number is tracking, when stored was the highest tracking number stored.
     */
    void redoRoutedMsgReceived(String node, long tracking, long stored)
    {
        m_db.saveRoutedReceived(node, tracking, stored);
    }

    /** The durable subscription id lost its client at disconnectTime. */
    void redoDurableDisconnect(long id, long disconnectTime, boolean inDoubt)
    {
        AgentRegistrar.getAgentRegistrar().redoDurableDisconnect(id, disconnectTime);
    }

    /** The previous and restoring brokers (client ids, -1 for none) of the durable subscription id changed. */
    void redoDurableSMOUpdate(long id, long previousBrokerId, long restoringBrokerId)
    {
        AgentRegistrar.getAgentRegistrar().redoDurableSMOUpdate(id, previousBrokerId, restoringBrokerId);
    }

    /** The message counts of the durable subscriptions at a checkpoint (DurableStatsEvent.DurableStat). */
    void redoDurableStats(ArrayList stats)
    {
        AgentRegistrar.getAgentRegistrar().redoDurableStats(stats);
    }
}
