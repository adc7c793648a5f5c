package progress.message.broker;

import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The neighbors of the collective that send a durable subscription what
 * they hold for it (its inbound proxies): those whose delivery to it
 * started, and those sending now (live). Frozen or locked, the changes of
 * its proxies and of its active, previous and restoring brokers wait.
 */
public final class ProxyingHandle
{
    private final HashSet<Long> m_started = new HashSet<Long>();
    private final HashSet<Long> m_live = new HashSet<Long>();
    private final ReentrantLock m_lock = new ReentrantLock();

    public void addStartedInboundProxy(long brokerId)
    {
        change(m_started, brokerId, true);
    }

    public void removeStartedInboundProxy(long brokerId)
    {
        change(m_started, brokerId, false);
    }

    public void addLiveInboundProxy(long brokerId)
    {
        change(m_live, brokerId, true);
    }

    public void removeLiveInboundProxy(long brokerId)
    {
        change(m_live, brokerId, false);
    }

    private void change(HashSet<Long> proxies, long brokerId, boolean add)
    {
        lockProxy();
        try
        {
            if (add)
                proxies.add(brokerId);
            else
                proxies.remove(brokerId);
        }
        finally
        {
            unlockProxy();
        }
    }

    public void freezeProxy()
    {
        m_lock.lock();
    }

    public void unfreezeProxy()
    {
        m_lock.unlock();
    }

    public void lockProxy()
    {
        m_lock.lock();
    }

    public void unlockProxy()
    {
        m_lock.unlock();
    }
}
