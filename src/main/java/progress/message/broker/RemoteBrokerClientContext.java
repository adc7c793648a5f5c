package progress.message.broker;

import progress.message.gr.RemoteBroker;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;

/**
 * The client context of a broker of another routing node whose global
 * subscriptions this broker holds: each message published here to one of
 * them goes to that node, through the pending queue of its remote broker,
 * unless it came from a node.
 */
final class RemoteBrokerClientContext extends ClientContext
{
    private final String m_node;

    RemoteBrokerClientContext(long id, String node)
    {
        super(id, node);
        m_node = node;
    }

    void send(IMgram published, long subscriptionId, long deliveryId, PublishLimiter publisher)
    {
        if (published.hasSidebandData() && published.getSidebandDataReadOnly().getProperty(RemoteBroker.NODE_PROPERTY) != null)
            return;
        IRemoteBroker irb = m_reg.getRouterManager().getRemoteBroker(m_node);
        if (irb != null)
            m_reg.getQueueProc().getRemoteBrokerHelper().route(irb, MgramFactory.getMgramFactory().buildQueueMessage(published, m_node, deliveryId));
    }

    public int getChannel()
    {
        return 0;
    }

    boolean isDeliveryStarted()
    {
        return true;
    }

    public AgentConnection getConnection()
    {
        return null;
    }

    public String getUid()
    {
        return m_node;
    }

    public boolean isDurable()
    {
        return false;
    }

    public PublishLimiter getPublishLimiter()
    {
        return null;
    }
}
