package progress.message.interbroker;

/**
 * A change of the configuration of a collective, as IBConfigBean makes it:
 * the time the change began, the vector time of the configuration it made,
 * the broker and the collective it is about.
 */
public abstract class IBConfigEvent
{
    protected final IBConfigBean m_source;
    protected final long m_startTime;
    protected final int m_vectorTime;
    protected final String m_broker;
    protected final String m_collective;

    IBConfigEvent(IBConfigBean source, long starttime, int vtime, String broker, String collective)
    {
        m_source = source;
        m_startTime = starttime;
        m_vectorTime = vtime;
        m_broker = broker;
        m_collective = collective;
    }

    public String getBroker()
    {
        return m_broker;
    }

    public String getCollective()
    {
        return m_collective;
    }

    /** Hands the event to the method of the cache that processes its kind. */
    abstract void callProcessMethod(IBConfigBeanCache cache);
}
