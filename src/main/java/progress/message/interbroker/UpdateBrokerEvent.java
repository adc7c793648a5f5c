package progress.message.interbroker;

import progress.message.broker.FTPairPeerInfoHolder;

/**
 * The URLs of a member of the collective changed.
 */
public final class UpdateBrokerEvent extends IBConfigEvent
{
    private final FTPairPeerInfoHolder m_info;

    public UpdateBrokerEvent(IBConfigBean source, long starttime, int vtime, String broker, FTPairPeerInfoHolder info)
    {
        super(source, starttime, vtime, broker, null);
        m_info = info;
    }

    /** Where the broker takes connections now. */
    public FTPairPeerInfoHolder getInfo()
    {
        return m_info;
    }

    void callProcessMethod(IBConfigBeanCache cache)
    {
        cache.processUpdateBrokerEvent(this);
    }

    public String toString()
    {
        return "UpdateBrokerEvent: broker= " + m_broker + " info= " + m_info;
    }
}
