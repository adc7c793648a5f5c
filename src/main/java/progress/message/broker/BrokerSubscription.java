package progress.message.broker;

/**
 * A subscription held by the broker: the client that takes what is
 * published to its subject. A durable subscription outlives its client and
 * is found again by its name; its messages wait in its own client context
 * (AgentRegistrar), whose id is the subscription's.
 */
public final class BrokerSubscription implements IBrokerSubscription
{
    private final long m_id;
    private final String m_subject;
    private final String m_durableName;
    private final boolean m_noLocal;
    private long m_ownerId;
    private String m_uid = "";
    private long m_creationTime = System.currentTimeMillis();
    private long m_tte = 0;
    private int m_expQIndex = -1;
    private long m_expQKey = 0;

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

    /** The user whose client made it. */
    public String getUid()
    {
        return m_uid;
    }

    void setUid(String uid)
    {
        m_uid = uid;
    }

    /** The time it was made (ms since the epoch). */
    public long getCreationTime()
    {
        return m_creationTime;
    }

    void setCreationTime(long time)
    {
        m_creationTime = time;
    }

    /** The time it ends (ms since the epoch), 0 for never. */
    public long getTTE()
    {
        return m_tte;
    }

    void setTTE(long tte)
    {
        m_tte = tte;
    }

    public int getExpQIndex()
    {
        return m_expQIndex;
    }

    public void setExpQIndex(int index)
    {
        m_expQIndex = index;
    }

    public long getExpQKey()
    {
        return m_expQKey;
    }

    public void setExpQKey(long key)
    {
        m_expQKey = key;
    }
}
