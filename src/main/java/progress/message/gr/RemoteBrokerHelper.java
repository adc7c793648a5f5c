package progress.message.gr;

import progress.message.broker.AgentQueueProcessor;
import progress.message.msg.IMgram;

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
     * Hands m to the remote broker of its node; this broker knows none, so
     * m goes to the dead message queue.
     */
    public void route(IMgram m)
    {
        m_aqp.processUndelivered(m, UNDELIVERED_NO_ROUTE, true, null);
    }
}
