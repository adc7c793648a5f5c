package progress.message.zclient;

import java.io.OutputStream;

/**
 * The thread that writes what is queued for a connection. Enqueuers set
 * m_msgEnqueued and notify m_enqueuedLock through notifySender.
 */
public abstract class Sender extends DebugThread
{
    protected OutputStream m_out;
    protected final Object m_enqueuedLock = new Object();
    protected boolean m_msgEnqueued = false;

    public Sender(BaseConnection connection)
    {
        super("Sender " + connection);
    }

    public Sender(String name)
    {
        super(name);
    }

    /**
     * Wakes the sender for what was enqueued.
     */
    public void notifySender()
    {
        synchronized (m_enqueuedLock)
        {
            m_msgEnqueued = true;
            m_enqueuedLock.notifyAll();
        }
    }

    /**
     * Sends only messages of the given priority or above on the given domain.
     */
    public abstract void setMinSendPriority(int priority, int domainId);
}
