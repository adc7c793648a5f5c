package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.broker.Config;
import progress.message.resources.prMessageFormat;

/**
 * Turns the configuration events of the collective into the Interbroker's
 * events: this broker joins the collective (AddGroupEvent), another member
 * is added (AddNeighborEvent) or moves (BrokerHostChangeEvent); a member
 * that left is dropped, and all of them if this broker left or the
 * collective went.
 */
final class IBConfigBeanCache
{
    private final Interbroker m_ib;

    IBConfigBeanCache(Interbroker ib)
    {
        m_ib = ib;
    }

    void processBrokerAddedEvent(BrokerAddedEvent evt)
    {
        if (evt.getBroker().equals(Config.BROKER_NAME))
            m_ib.addEvent(new AddGroupEvent(evt));
        else
            m_ib.addEvent(new AddNeighborEvent(evt));
    }

    void processUpdateBrokerEvent(UpdateBrokerEvent evt)
    {
        if (!evt.getBroker().equals(Config.BROKER_NAME))
            m_ib.addEvent(new BrokerHostChangeEvent(evt));
    }

    void processBrokerRemovedEvent(BrokerRemovedEvent evt)
    {
        removed(evt.getBroker());
    }

    void processBrokerDeletedEvent(BrokerDeletedEvent evt)
    {
        removed(evt.getBroker());
    }

    void processCollectiveDeletedEvent(CollectiveDeletedEvent evt)
    {
        removed(Config.BROKER_NAME);
    }

    /** The broker left the collective: all neighbors, if it is this one. */
    private void removed(final String broker)
    {
        BrokerComponent.logMessage(prMessageFormat.format(prAccessor.getString("MEMBER_REMOVED"), new Object[] {broker}), 3);
        m_ib.addEvent(new IBEvent()
        {
            public void process(Interbroker ib)
            {
                ib.getNeighbors().processRemove(broker.equals(Config.BROKER_NAME) ? null : broker);
            }
        });
    }
}
