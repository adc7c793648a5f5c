package progress.message.interbroker;

import progress.message.broker.FTPairPeerInfoHolder;

/**
 * Wrapper class for BrokerAddedEvent that, when processed, results
 * in createing a new neighbor
 *
 */
final class AddNeighborEvent extends IBEvent
{
    //private| **** constructor ****
    AddNeighborEvent(BrokerAddedEvent bae)
    {
        // Wraps the same event type as AddGroupEvent; the two differ only in which neighbor-set
        // handler process() calls.
        m_bae = bae;
    }
    
    /**
     *@return broker associated with this event
     */
    String getBroker()
    {
        return m_bae.getBroker();
    }
    
    /**
     *@return information about the broker associated with this event
     */
    FTPairPeerInfoHolder getInfo()
    {
        // Returns the added broker's own info, not the per-member infos that AddGroupEvent
        // exposes.
        return m_bae.getPeerInfo();
    }
    
    /**
     *@return collective associated with this event
     */
    String getCollective()
    {
        return m_bae.getCollective();
    }
    
    public void process(Interbroker ib)
    {
        ib.getNeighbors().processAddNeighbor(this);
    }
    
    //private| ****member data****
    private BrokerAddedEvent m_bae;
}
