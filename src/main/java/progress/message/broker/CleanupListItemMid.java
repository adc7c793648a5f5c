package progress.message.broker;

/**
 * An item for the queue cleanup thread of a message no longer in memory:
 * its queue and message id.
 */
class CleanupListItemMid extends CleanupListItem
{
    final String m_qName;
    final long m_mid;

    CleanupListItemMid(String qName, long mid, int reason)
    {
        super(null, reason);
        m_qName = qName;
        m_mid = mid;
    }

    public String toString()
    {
        return "CleanupListItemMid " + m_qName + " " + m_mid;
    }
}
