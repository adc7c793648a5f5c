package progress.message.gr;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpRemoteBroker;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.prAccessor;

import java.io.IOException;

import progress.message.broker.AgentQueueProcessor;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.IRemoteBroker;
import progress.message.msg.IMgram;
import progress.message.resources.prMessageFormat;

/**
 * Routes the messages of the routing queue to the remote brokers of their
 * nodes.
 */
public final class RemoteBrokerHelper
{
    /** The reason given a message that no remote broker takes. */
    public static final int UNDELIVERED_NO_ROUTE = 2;

    private final AgentQueueProcessor m_aqp;

    public RemoteBrokerHelper(AgentQueueProcessor aqp)
    {
        m_aqp = aqp;
    }

    /**
     * Hands m, to the queue node::name ($Q.node::name), to the pending queue
     * of the remote broker of node; if there is none, m goes to the dead
     * message queue.
     */
    public void route(IMgram m)
    {
        String subject = m.getSubject().getSubjectString();
        IRemoteBroker irb = AgentRegistrar.getAgentRegistrar().getRouterManager().getRemoteBroker(subject.substring(3, subject.indexOf("::")));
        if (irb != null)
            m_aqp.getRoutingQueue().enqueuePending(irb, m);
        else
            done(m, false);
    }

    /** m was sent, or goes to the dead message queue unless sent: either way it leaves the store. */
    private void done(IMgram m, boolean sent)
    {
        if (!sent)
            m_aqp.processUndelivered(m, UNDELIVERED_NO_ROUTE, true, null);
        long tracking = m.getBrokerHandle().getDbTracking();
        if (tracking >= 0)
            AgentRegistrar.getAgentRegistrar().getQueueMsgSaver().deleteMsg(null, tracking, m.getEnqueuedSize(), false, true);
    }

    /**
     * Sends the messages of irb's pending queue, one at a time, as HTTP
     * requests; one that irb refuses or cannot take goes to the dead message
     * queue.
     *
     * @return how many it took from the queue
     */
    public int dispatchPendingQueue(IRemoteBroker irb) throws InterruptedException
    {
        int count = 0;
        IMgram m;
        while ((m = m_aqp.getRoutingQueue().dequeuePending(irb.getPendingQueueName())) != null)
        {
            count++;
            String failure;
            try
            {
                int status = ((HttpRemoteBroker) irb).getOutboundHandler().send(m);
                failure = status / 100 == 2 ? null : String.valueOf(status);
            }
            catch (IOException | MessageHandlingException e)
            {
                failure = e.toString();
            }
            if (failure != null)
                BrokerComponent.logMessage(prMessageFormat.format(prAccessor.getString("SEND_FAILED"), new Object[] {irb.getPendingQueueName(), failure}), 2);
            done(m, failure == null);
        }
        return count;
    }
}
