package progress.message.interbroker;

import progress.message.broker.BrokerDatabase;
import progress.message.db.EDatabaseException;

/**
 * Instances of this class represent CollectiveDeletedEvents. 
 *
 */
public final class CollectiveDeletedEvent extends IBConfigEvent
{
    /**
     * Constructor
     * @param source bean that created the event
     * @param starttime start time of the event
     * @param vtime vector time of the state when the event occurred
     * @param collective collective associated with the event 
     */
    public CollectiveDeletedEvent(IBConfigBean source, long starttime, int vtime, String collective)
    {
        // A collective deletion names no broker, so broker is null.
        super(source, starttime, vtime, null, collective);
    
    }

    void callProcessMethod(IBConfigBeanCache cache)
    {
        cache.processCollectiveDeletedEvent(this);
    }
    
    /**
     * Nothing is written to the database; only the cache handles this event, through
     * callProcessMethod.
     */
    void executeDBUpdate(BrokerDatabase db) throws EDatabaseException
    {
        //does not have DB change associated with it!
    }
}
