package progress.message.interbroker;

import progress.message.broker.BrokerDatabase;
import progress.message.broker.FTPairPeerInfoHolder;
import progress.message.db.EDatabaseException;

/**
 * Instances of this class represent BrokerAddedEvents. 
 *
 */
public final class BrokerAddedEvent extends IBConfigEvent
{
    /**
     * Constructor
     * @param source bean that created the event
     * @param starttime start time of the event
     * @param vtime vector time of the state when the event occurred
     * @param broker broker associated with the event 
     * @param info information about this broker
     * @param collective name of collective associated with the event
     * @param members list of brokers in the collective
     * @param memberinfos information about the brokers in the list
     */
    public BrokerAddedEvent(IBConfigBean source, long starttime, int vtime,
        String broker, FTPairPeerInfoHolder info, String collective,
        String[] members, FTPairPeerInfoHolder[] memberinfos)
    {
        // Broker and collective go to the base class, which is why toString reads m_broker and
        // m_collective directly.
        super(source, starttime, vtime, broker, collective);
        m_info = info;
        // Both arrays are kept by reference, not copied, so later changes by the caller show up in
        // the getters.
        m_members = members;
        m_peerInfos = memberinfos;
    }

    /**
     * Accessor method - information about this broker 
     */
    public FTPairPeerInfoHolder getPeerInfo()
    {
        return m_info;
    }

    /**
     * Accessor method - list of brokers in collective 
     */
    public String[] getCollectiveMembers()
    {
        return m_members;
    }

    /**
     * Accessor method - info about brokers in list
     */
    public FTPairPeerInfoHolder[] getMemberInfos()
    {
        return m_peerInfos;
    }

    //@private
    void callProcessMethod(IBConfigBeanCache cache)
    {
        // The cache picks its handler by the event's concrete type; this event has no database
        // change, so executeDBUpdate is empty.
        cache.processBrokerAddedEvent(this);
    }
    
    //@private
    void executeDBUpdate(BrokerDatabase db) throws EDatabaseException
    {
        //does not have DB change associated with it!
    }

    public String toString()
    {
        return "BrokerAddedEvent: broker= " + m_broker + " collective= " + m_collective;
    }
    
    //private| **** member data *****
    private FTPairPeerInfoHolder m_info;
    private String[] m_members;
    private FTPairPeerInfoHolder[] m_peerInfos;
}
