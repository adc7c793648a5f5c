package progress.message.interbroker;

import progress.message.broker.FTPairPeerInfoHolder;

/**
 * Wrapper class for BrokerAddedEvent that, when processed, results
 * in creating a new group
 *
 */
final class AddGroupEvent extends IBEvent
{
    //private| **** constructor ****
    AddGroupEvent(BrokerAddedEvent bae)
    {
        // Keeps a reference to the event rather than copying its fields, so every getter reads the
        // wrapped BrokerAddedEvent.
        m_bae = bae;
    }
    
    /**
     *@return collective associated with this event
     */
    String getCollective()
    {
        return m_bae.getCollective();
    }
    
    String[] getCollectiveMembers()
    {
        return m_bae.getCollectiveMembers();
    }
    
    FTPairPeerInfoHolder[] getMemberInfos()
    {
        return m_bae.getMemberInfos();
    }
    
    public void process(Interbroker ib)
    {
        // The neighbor set does the actual work and reads collective data back through this
        // wrapper.
        ib.getNeighbors().processAddGroup(this);
    }
    
    //private| ****member data*****
    private BrokerAddedEvent m_bae;
}
