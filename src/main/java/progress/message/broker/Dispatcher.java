package progress.message.broker;

import java.util.ArrayList;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.zclient.DebugThread;

/**
 * Hands on the messages of the queues registered with it, each time one of
 * them is woken by a new message or request; while the delayed delivery
 * queue holds messages, also every DELAYED_DELIVERY_PERIOD milliseconds.
 */
public final class Dispatcher extends DebugThread
{
    static final long DELAYED_DELIVERY_PERIOD = 100;

    private final ArrayList<IAgentQueue> m_queues = new ArrayList<IAgentQueue>();
    private boolean m_woken = false;

    Dispatcher()
    {
        super("Dispatcher");
        setDaemon(true);
    }

    synchronized void register(IAgentQueue queue)
    {
        m_queues.add(queue);
        routedMessageEnqueued();
    }

    synchronized void unregister(IAgentQueue queue)
    {
        m_queues.remove(queue);
    }

    /** A queue has something to hand on. */
    public synchronized void routedMessageEnqueued()
    {
        m_woken = true;
        notifyAll();
    }

    public void threadMain() throws InterruptedException
    {
        while (!isShuttingDown())
        {
            IAgentQueue[] queues;
            synchronized (this)
            {
                queues = m_queues.toArray(new IAgentQueue[m_queues.size()]);
            }
            boolean delayed = false;
            for (int i = 0; i < queues.length; i++)
            {
                try
                {
                    while (queues[i].dispatch(-1, 0, false) > 0)
                        ;
                    delayed |= queues[i].getQueueType() == QueueTypeConstants.DELAYED_DELIVERY_QUEUE && queues[i].getTotalEnqueued() > 0;
                }
                catch (RuntimeException e)
                {
                    BrokerComponent.getComponentContext().logMessage(e, 2);
                }
            }
            synchronized (this)
            {
                if (!m_woken)
                    wait(delayed ? DELAYED_DELIVERY_PERIOD : 0);
                m_woken = false;
            }
        }
    }
}
