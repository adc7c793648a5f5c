package progress.message.interbroker;

import progress.message.broker.BrokerDatabase;
import progress.message.db.EDatabaseException;

/**
 * Instances of this class represent BrokerDeletedEvents. 
 *
 */
public final class BrokerDeletedEvent extends IBConfigEvent
{
    /**
     * Constructor
     * @param source bean that created the event
     * @param starttime start time of the event
     * @param vtime vector time of state when the event occurred
     * @param broker broker associated with the event 
     */
    public BrokerDeletedEvent(IBConfigBean source, long starttime, int vtime,
                              String broker)
    {
        // Deletion is keyed on the broker alone, so the collective is passed as null.
        super(source, starttime, vtime, broker, null);
    }

    void callProcessMethod(IBConfigBeanCache cache)
    {
        cache.processBrokerDeletedEvent(this);
    }
    
    /**
     * Nothing is written to the database here; only the cache reacts, through callProcessMethod.
     */
    void executeDBUpdate(BrokerDatabase db) throws EDatabaseException
    {
        //does not have DB change associated with it!
    }

    public String toString()
    {
        return "BrokerDeletedEvent: broker= " + m_broker + " collective= " + m_collective;
    }
}
