package progress.message.broker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;

/**
 * A subscription held by the broker: the messages published to a subject,
 * waiting for delivery to its connection or delivered and not acknowledged.
 * A durable subscription outlives its connection and is found again by its
 * name.
 */
public final class BrokerSubscription
{
    private final long m_id;
    private final String m_subject;
    private final String m_durableName;
    private final boolean m_noLocal;
    private long m_ownerId;
    private long m_nextDeliveryId = 1;
    private final LinkedList<Delivery> m_pending = new LinkedList<Delivery>();
    private final LinkedHashMap<Long, Delivery> m_unacked = new LinkedHashMap<Long, Delivery>();

    BrokerSubscription(long id, String subject, String durableName, boolean noLocal, long ownerId)
    {
        m_id = id;
        m_subject = subject;
        m_durableName = durableName;
        m_noLocal = noLocal;
        m_ownerId = ownerId;
    }

    public long getId()
    {
        return m_id;
    }

    public String getSubject()
    {
        return m_subject;
    }

    public String getDurableName()
    {
        return m_durableName;
    }

    boolean isNoLocal()
    {
        return m_noLocal;
    }

    /** The client it delivers to, or -1 while a durable one has none. */
    long getOwnerId()
    {
        return m_ownerId;
    }

    void setOwnerId(long ownerId)
    {
        m_ownerId = ownerId;
    }

    void enqueue(IMgram published)
    {
        m_pending.addLast(new Delivery(published, m_nextDeliveryId++));
    }

    /**
     * Takes the waiting messages that have not expired, for delivery to
     * the consumer on channel; the persistent ones count as unacknowledged until
     * acknowledge, a non-persistent one is not kept.
     */
    List<IMgram> takeDeliveries(int channel)
    {
        List<IMgram> out = new ArrayList<IMgram>();
        long now = System.currentTimeMillis();
        while (!m_pending.isEmpty())
        {
            Delivery d = m_pending.removeFirst();
            long expiration = d.m_published.getTTE();
            if (expiration > 0 && expiration < now)
                continue;
            if (d.m_published.isJMSPersistent())
                m_unacked.put(d.m_id, d);
            out.add(MgramFactory.getMgramFactory().buildDelivery(d.m_published, channel, m_id, d.m_id, d.m_successor));
        }
        return out;
    }

    void acknowledge(long deliveryId)
    {
        m_unacked.remove(deliveryId);
    }

    /**
     * Puts what was delivered and not acknowledged back ahead of what waits,
     * in its order, to be delivered again as a successor.
     */
    void requeueUnacked()
    {
        List<Delivery> redeliver = new ArrayList<Delivery>(m_unacked.values());
        m_unacked.clear();
        for (int i = redeliver.size() - 1; i >= 0; i--)
        {
            Delivery d = redeliver.get(i);
            d.m_successor = true;
            m_pending.addFirst(d);
        }
    }

    private static final class Delivery
    {
        final IMgram m_published;
        final long m_id;
        boolean m_successor = false;

        Delivery(IMgram published, long id)
        {
            m_published = published;
            m_id = id;
        }
    }
}
