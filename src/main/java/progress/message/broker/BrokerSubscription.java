package progress.message.broker;

/**
 * A subscription held by the broker: the client that takes what is
 * published to its subject. A durable subscription outlives its client and
 * is found again by its name; its messages wait in its own client context
 * (AgentRegistrar), whose id is the subscription's.
 */
public final class BrokerSubscription
{
    private final long m_id;
    private final String m_subject;
    private final String m_durableName;
    private final boolean m_noLocal;
    private long m_ownerId;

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
}
