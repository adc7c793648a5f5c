package progress.message.broker;

import progress.message.zclient.Envelope;
import progress.message.zclient.Label;

/**
 * The subscription of a durable subscription as another broker of the
 * collective told of it (CWADSMessageHandler), which the registrar makes
 * here (AgentRegistrar.subscribe).
 */
public class SubscribeEvtForSelector
{
    private final long m_id;
    private final String m_subject;
    private final String m_selector;
    private long m_creationTime = System.currentTimeMillis();
    private long m_tte = 0;

    /**
     * @param req the request it came with, or null; the label and where the
     *        selector applies are those every durable subscription has here
     * @param selectors its selector, the first, if any
     */
    public SubscribeEvtForSelector(Envelope req, long id, String subject, Label label, String[] selectors, boolean selectorAtBroker)
    {
        m_id = id;
        m_subject = subject;
        m_selector = selectors.length == 0 ? "" : selectors[0];
    }

    public long getClientID()
    {
        return m_id;
    }

    public String getSubject()
    {
        return m_subject;
    }

    /** Its selector, "" for none. */
    public String getSelector()
    {
        return m_selector;
    }

    /** Its creation time, the same on each broker. */
    public void setCreationTime(long time)
    {
        m_creationTime = time;
    }

    public long getCreationTime()
    {
        return m_creationTime;
    }

    /** Strict message order across the brokers; none here. */
    public void setDurableStrictMessageOrder(boolean smo)
    {
    }

    /** The time it ends (ms since the epoch), 0 for never. */
    public void setTTE(long tte)
    {
        m_tte = tte;
    }

    public long getTTE()
    {
        return m_tte;
    }

    /** The subscribe notifies no one here. */
    public void setSuppressNotification(boolean suppress)
    {
    }

    /** The subscribe is not told to the other brokers: it came from one. */
    public void setSuppressCWADSPropagation(boolean suppress)
    {
    }

    /** The previous and restoring brokers are those the context holds (IClientContext.setCWADSPreviousBroker). */
    public void setPreviousBrokerCID(long cid)
    {
    }

    public void setRestoreToBrokerCID(long cid)
    {
    }
}
