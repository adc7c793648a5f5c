package progress.message.interbroker;

import progress.message.broker.AgentRegistrar;
import progress.message.client.ENotConnected;
import progress.message.msg.MgramFactory;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;

/**
 * Sends the broker's own messages to its neighbors, over their connections.
 */
public final class InterbrokerSession
{
    /**
     * Sends msg to the neighbor id.
     *
     * @param timeToLive milliseconds after which it is not delivered; 0 for never
     * @exception ENotConnected if the neighbor is not connected
     */
    public void publish(long id, Message msg, int timeToLive, boolean guaranteed)
    {
        Label label = new Label();
        label.setGuaranteed(guaranteed);
        if (timeToLive > 0)
            label.setExpirationTime(System.currentTimeMillis() + timeToLive);
        Neighbor n = Interbroker.getInterbroker().getNeighbors().get(id);
        if (n == null)
            throw new ENotConnected(String.valueOf(id));
        n.send(MgramFactory.getMgramFactory().buildMessage(0, 0, new Envelope(msg, label)));
    }

    /** The broker's own connection, whose user and application id its messages are from. */
    public Connection getConnection()
    {
        return AgentRegistrar.getAgentRegistrar().getAdminConnection();
    }
}
