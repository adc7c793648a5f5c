package progress.message.broker;

import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;
import progress.message.zclient.Label;

/**
 * A subscription held by the broker: the client that takes what is
 * published to its subject and its selector selects. A durable
 * subscription outlives its client and is found again by its name; its
 * messages wait in its own client context (AgentRegistrar), whose id is
 * the subscription's.
 */
public final class BrokerSubscription implements IBrokerSubscription
{
    private final long m_id;
    private final String m_subject;
    private final String m_durableName;
    private final boolean m_noLocal;
    private long m_ownerId;
    private String m_uid = "";
    private String m_selector = "";
    private Object m_messageSelector = null;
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

    /** The label of what it takes: a durable subscription's persistent and guaranteed. */
    public Label getLabel()
    {
        Label label = new Label();
        label.setPersistent(m_durableName != null);
        label.setGuaranteed(m_durableName != null);
        return label;
    }

    /** The selector of its messages, "" for none. */
    public String getSelectorString()
    {
        return m_selector;
    }

    /**
     * Takes selector, "" for none, as the broker's parser reads it for a
     * queue receiver.
     *
     * @exception EGeneralException if it is malformed
     */
    void setSelector(String selector)
    {
        try
        {
            m_messageSelector = BaseQueue.parse(selector);
        }
        catch (ParseException | TokenMgrError e)
        {
            throw new EGeneralException(-1, e.getMessage());
        }
        m_selector = selector;
    }

    /** Whether its selector selects m; with none, it does. */
    boolean selects(IMgram m)
    {
        return BaseQueue.selects(m_messageSelector, m);
    }

    /** Whether its selector is applied at the broker: it is. */
    public boolean getSelectorAtBroker()
    {
        return true;
    }

    /** Whether its messages keep their order across the brokers of the collective; none here. */
    public boolean getDurableStrictMessageOrder()
    {
        return false;
    }

    /**
     * Takes the creation time of evt, the same subscription as another broker
     * of the collective told of it.
     *
     * @return false if evt subscribes to another subject, or with another
     *         selector: it is to end first
     */
    public boolean prepareForResubscribe(SubscribeEvtForSelector evt)
    {
        if (!m_subject.equals(evt.getSubject()) || !m_selector.equals(evt.getSelector()))
            return false;
        m_creationTime = evt.getCreationTime();
        return true;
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
