package progress.message.interbroker;

import progress.message.broker.FTPairPeerInfoHolder;

/**
 * Wrapper class for UpdateBrokerEvent that, when processed, results
 * in changing the BrokerInfo associated with a neighbor
 *
 */
final class BrokerHostChangeEvent extends IBEvent
{
    /**
     * Wraps an UpdateBrokerEvent so the neighbor set can apply the new host information as its own
     * processing step.
     */
    BrokerHostChangeEvent(UpdateBrokerEvent evt)
    {
        m_ube = evt;
    }
    
    /**
     *@return broker associated with this event
     */
    String getBroker()
    {
        return m_ube.getBroker();
    }
    
    /**
     * Accessor method - neighbor information
     */
    FTPairPeerInfoHolder getPeerInfo()
    {
        return m_ube.getInfo();
    }
    
    public void process(Interbroker ib)
    {
        ib.getNeighbors().processBrokerHostChange(this);
    }

    public String toString()
    {
        // The host shown is the peer info object's own string form.
        return "BrokerHostChangeEvent: broker= " + getBroker() + " host= " + m_ube.getInfo();
    }

    //private| ****member data****
    private UpdateBrokerEvent m_ube;
}
