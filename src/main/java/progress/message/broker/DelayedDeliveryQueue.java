package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.EGeneralException;
import progress.message.gr.RemoteBrokerHelper;
import progress.message.msg.IMgram;

/**
 * The queue of the messages whose delivery time is ahead; each goes on to
 * its destination once its time comes.
 */
public class DelayedDeliveryQueue extends BaseQueue
{
    public DelayedDeliveryQueue(String qName, int numPriorities, int maxSize, ISavableQueueContext ctx, String debugName)
    {
        super(qName, numPriorities, maxSize, ctx, debugName);
    }

    /**
     * Takes the message of elem off the queue and out of the store, and
     * sends it on to its destination, a queue or subscribers of its subject;
     * if its queue is gone, to the dead message queue.
     *
     * @return false if the queue no longer held it
     */
    public boolean dequeueMsgForUltimateDelivery(SavableQElement elem) throws InterruptedException
    {
        IMgram m;
        synchronized (this)
        {
            if (!elem.isLinked())
                return false;
            clear(elem);
            m = retrieve(elem);
        }
        try
        {
            m_ctx.getAgentRegistrar().route(m, null);
        }
        catch (EGeneralException e)
        {
            BrokerComponent.getComponentContext().logMessage(e, 2);
            m_ctx.getAgentQueueProcessor().processUndelivered(m, RemoteBrokerHelper.UNDELIVERED_NO_ROUTE, true, null);
        }
        return true;
    }
}
