package progress.message.interbroker;

import java.io.IOException;

import progress.message.broker.AgentListener;
import progress.message.broker.AgentRegistrar;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;

/**
 * Reads what a neighbor sends over its InterbrokerConnection: the messages
 * of the subscriptions it holds for this broker, and its own requests,
 * which this broker routes as the neighbor's, not back to a neighbor; the
 * acknowledgements of what this broker sent it, and the rest, as any
 * client's.
 */
final class InterbrokerListener extends AgentListener
{
    private final Neighbor m_neighbor;

    InterbrokerListener(InterbrokerConnection connection, Neighbor neighbor) throws IOException
    {
        super("InterbrokerListener", connection);
        m_neighbor = neighbor;
    }

    protected void setClientSessionVer(byte clientSessionVer)
    {
        super.setClientSessionVer(clientSessionVer);
    }

    /** The neighbor connected at the conversion: no connect request comes; the sender starts. */
    protected void beforeMainLoop() throws Exception
    {
        connectSender();
        mainLoopReached();
    }

    /** An acknowledgement of the neighbor, also of a delivery sent again after its subscription was made anew. */
    protected void handleAck(IMgram m)
    {
        if (m.getSubscriptionId() == IMgram.QUEUE_SUBSCRIPTION)
            super.handleAck(m);
        else
            AgentRegistrar.getAgentRegistrar().acknowledgeNeighbor(m_neighbor.getID(), m.getDeliveryId());
    }

    /** A message of the neighbor, unless it came already; a guaranteed one is acknowledged. */
    protected void handleNormal(IMgram m)
    {
        if (m_neighbor.received(m))
            AgentRegistrar.getAgentRegistrar().publish(m_neighbor.getID(), m);
        if (m.isGuarenteed() && m.getDeliveryId() > 0)
            m_connection.getAgentSender().send(MgramFactory.getMgramFactory().buildAck(0, m.getSubscriptionId(), m.getDeliveryId()));
    }
}
