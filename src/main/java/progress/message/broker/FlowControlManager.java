package progress.message.broker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import progress.message.msg.IMgram;

/**
 * Holds the senders to a queue that has no room for their messages: each
 * held message waits, in the order they came, with its publisher's answer,
 * until the queue tells of free space (onSpaceAvailable) and takes it.
 */
public final class FlowControlManager
{
    // queue address -> the sends it holds
    private final HashMap<String, LinkedList<HeldSend>> m_held = new HashMap<String, LinkedList<HeldSend>>();

    /**
     * Puts m on queue; if the queue has no room for it, or holds others
     * already, holds m and publisher (none: m goes past the queue's maximum
     * size) until it has.
     */
    synchronized void send(IAgentQueue queue, IMgram m, PublishLimiter publisher)
    {
        LinkedList<HeldSend> held = m_held.get(queue.getQueueAddress());
        if (held == null && queue.reserve(m))
            queue.put(m, m.getBrokerHandle().getSenderID());
        else if (publisher == null)
        {
            queue.forceReserve(m);
            queue.put(m, m.getBrokerHandle().getSenderID());
        }
        else
        {
            if (held == null)
                m_held.put(queue.getQueueAddress(), held = new LinkedList<HeldSend>());
            HeldSend send = new HeldSend(queue, m, publisher);
            publisher.hold(send);
            held.addLast(send);
        }
    }

    /** Whether it holds senders to the queue address. */
    public synchronized boolean existBlockedClients(String address)
    {
        return m_held.containsKey(address);
    }

    /**
     * The queue address has room: the messages held for it go on to it while
     * it takes them, and their publishers are let go.
     *
     * @param available the bytes free, not needed here: each message is reserved
     */
    public void onSpaceAvailable(String address, long available)
    {
        ArrayList<HeldSend> sent = new ArrayList<HeldSend>();
        synchronized (this)
        {
            LinkedList<HeldSend> held = m_held.get(address);
            while (held != null && !held.isEmpty() && held.getFirst().m_queue.reserve(held.getFirst().m_mgram))
            {
                HeldSend send = held.removeFirst();
                send.m_queue.put(send.m_mgram, send.m_mgram.getBrokerHandle().getSenderID());
                sent.add(send);
            }
            if (held != null && held.isEmpty())
                m_held.remove(address);
        }
        for (int i = 0; i < sent.size(); i++)
            sent.get(i).m_publisher.release(sent.get(i), true);
    }

    /** The remote broker of the pending queue name may be sent to again. */
    public void onRemoteNodeAvailable(String name)
    {
        onSpaceAvailable(name, 0);
    }

    /** Forgets the held sends, as the broker stops. */
    synchronized void clear()
    {
        m_held.clear();
    }

    private static final class HeldSend
    {
        final IAgentQueue m_queue;
        final IMgram m_mgram;
        final PublishLimiter m_publisher;

        HeldSend(IAgentQueue queue, IMgram m, PublishLimiter publisher)
        {
            m_queue = queue;
            m_mgram = m;
            m_publisher = publisher;
        }
    }
}
