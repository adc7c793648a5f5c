package progress.message.interbroker;

import progress.message.broker.BrokerDatabase;
import progress.message.db.EDatabaseException;

/**
 * Instances of this class represent BrokerRemovedEvents. 
 *
 */
public final class BrokerRemovedEvent extends IBConfigEvent
{
    /**
     * Constructor
     * @param source bean that created the event
     * @param starttime start time of the event
     * @param vtime vector time of state when the event occurred
     * @param broker broker associated with the event 
     * @param collective collective from which the broker was removed
     */
    public BrokerRemovedEvent(IBConfigBean source, long starttime, int vtime,
                              String broker, String collective)
    {
        // Unlike BrokerDeletedEvent, the collective is recorded, because removal is from one named
        // collective.
        super(source, starttime, vtime, broker, collective);
    }

    //@private
    void callProcessMethod(IBConfigBeanCache cache)
    {
        // The cache dispatches on concrete type; removal changes no database state, so
        // executeDBUpdate is empty.
        cache.processBrokerRemovedEvent(this);
    }
    
    //@private
    void executeDBUpdate(BrokerDatabase db) throws EDatabaseException
    {
        //does not have DB change associated with it!
    }

    public String toString()
    {
        return "BrokerRemovedEvent: broker= " + m_broker + " collective=" + m_collective;
    }
}
