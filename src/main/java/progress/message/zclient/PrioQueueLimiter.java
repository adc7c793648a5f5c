package progress.message.zclient;

/**
 * Counts the bytes held in a priority queue against a limit.
 */
public class PrioQueueLimiter
{
    private final long m_limit;
    private long m_size = 0;

    /**
     * @param limit the bytes the queue may hold; 0 for no limit
     */
    public PrioQueueLimiter(long limit)
    {
        m_limit = limit;
    }

    /**
     * Counts len more bytes (fewer, if negative) of priority prio; the limit
     * holds for all priorities together.
     */
    public synchronized void add(int len, int prio)
    {
        m_size += len;
    }

    public synchronized long getSize()
    {
        return m_size;
    }

    /** Whether len more bytes would take the queue past its limit. */
    public synchronized boolean wouldExceed(int len)
    {
        return m_limit > 0 && m_size + len > m_limit;
    }
}
