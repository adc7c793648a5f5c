package progress.message.zclient;

/**
 * The delivery properties of a message or a subscription.
 */
public class Label
{
    private boolean m_persistent = false;
    private boolean m_guaranteed = false;
    private boolean m_discardable = false;
    private long m_expirationTime = 0;
    private int m_priority = 4;

    public void setPersistent(boolean persistent)
    {
        m_persistent = persistent;
    }

    public boolean isPersistent()
    {
        return m_persistent;
    }

    public void setGuaranteed(boolean guaranteed)
    {
        m_guaranteed = guaranteed;
    }

    public boolean isGuaranteed()
    {
        return m_guaranteed;
    }

    /** Whether the message may be dropped where a client's out queue is full (DeliveryMode.DISCARDABLE). */
    public void setDiscardable(boolean discardable)
    {
        m_discardable = discardable;
    }

    public boolean isDiscardable()
    {
        return m_discardable;
    }

    /**
     * The time (in milliseconds since the epoch) after which the message is
     * not delivered; 0 for never.
     */
    public long getExpirationTime()
    {
        return m_expirationTime;
    }

    public void setExpirationTime(long time)
    {
        m_expirationTime = time;
    }

    /**
     * No effect here: how many brokers a message may be routed through; the
     * broker routes no message on to other brokers.
     */
    public void setRouteLimit(int limit)
    {
    }

    /** The JMS priority, 0 (lowest) to 9; 4 unless set. */
    public int getPriority()
    {
        return m_priority;
    }

    public void setPriority(int priority)
    {
        m_priority = priority;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof Label))
            return false;
        Label l = (Label) o;
        return l.m_persistent == m_persistent && l.m_guaranteed == m_guaranteed && l.m_expirationTime == m_expirationTime
            && l.m_priority == m_priority;
    }

    public int hashCode()
    {
        return (int) m_expirationTime + m_priority + (m_persistent ? 16 : 0) + (m_guaranteed ? 32 : 0);
    }
}
