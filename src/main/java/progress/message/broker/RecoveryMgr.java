package progress.message.broker;

import progress.message.zclient.DebugObject;

/**
 * Redoes, at the broker's start, each event that the recovery log replays.
 */
public class RecoveryMgr extends DebugObject implements EventListener
{
    private final BrokerDatabase m_db;

    RecoveryMgr(BrokerDatabase db)
    {
        super("RecoveryMgr");
        m_db = db;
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
        if (hasDelete)
            m_db.deleteMsg(tracking);
    }
}
