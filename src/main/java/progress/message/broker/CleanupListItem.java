package progress.message.broker;

import progress.message.msg.IMgram;

/**
 * An item for the queue cleanup thread: a message to hand to the dead
 * message queue for its reason, or the node whose remote subscriptions were
 * deleted, which wakes the thread to clean them up.
 */
class CleanupListItem
{
    private final IMgram m_mgram;
    private final int m_reason;
    private final String m_node;
    private final boolean m_wakeUp;

    CleanupListItem(IMgram m, int reason)
    {
        m_mgram = m;
        m_reason = reason;
        m_node = null;
        m_wakeUp = false;
    }

    CleanupListItem(String node, boolean wakeUp)
    {
        m_mgram = null;
        m_reason = 0;
        m_node = node;
        m_wakeUp = wakeUp;
    }

    IMgram getMgram()
    {
        return m_mgram;
    }

    int getReason()
    {
        return m_reason;
    }

    String getNode()
    {
        return m_node;
    }

    /** Whether it wakes the thread for an explicit cleanup. */
    boolean includesWakeUp()
    {
        return m_wakeUp;
    }

    public String toString()
    {
        return "CleanupListItem " + (m_mgram != null ? m_mgram.getGuarenteedTrackingNum() + " reason " + m_reason : "node " + m_node);
    }
}
