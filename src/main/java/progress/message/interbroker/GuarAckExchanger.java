package progress.message.interbroker;

import java.io.IOException;

import progress.message.broker.Config;
import progress.message.client.ENotConnected;
import progress.message.zclient.Envelope;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * Swaps, as a connection between two neighbors is converted, under the
 * token of the convert, the delivery ids of the last guaranteed message
 * each received from the other: the connecting side asks (doExchange), the
 * other answers (answer). The guaranteed messages a side sent and the
 * other did not acknowledge before the connection dropped are sent again
 * (AgentRegistrar keeps them for the neighbor); each side then drops a
 * message sent again (successor) that it received already
 * (Neighbor.received); a peer that received nothing yet started again, and
 * numbers anew.
 */
final class GuarAckExchanger
{
    private final Session m_session;
    private final long m_myId;
    private final Neighbor m_neighbor;
    private final long m_token;
    private volatile boolean m_dropped = false;

    GuarAckExchanger(Session session, long myId, long neighborId, long token, boolean initiator)
    {
        this(session, myId, Interbroker.getInterbroker().getNeighbors().get(neighborId), token);
    }

    GuarAckExchanger(Session session, long myId, Neighbor neighbor, long token)
    {
        m_session = session;
        m_myId = myId;
        m_neighbor = neighbor;
        m_token = token;
    }

    /**
     * @exception ENotConnected if the neighbor refused the exchange, or the
     *            connection dropped meanwhile
     */
    void doExchange()
    {
        Message request = new Message(InterbrokerConfig.addPrefix("GAX"));
        request.writeLong(m_token);
        request.writeLong(m_myId);
        request.writeLong(m_neighbor.getLastReceived());
        Message reply = m_session.request(new Envelope(request), Config.CLUSTER_CONNECT_TIMEOUT);
        try
        {
            if (m_dropped)
                throw new ENotConnected(m_neighbor.getName());
            m_neighbor.exchanged(reply.readLong());
        }
        catch (IOException e)
        {
            throw new ENotConnected(m_neighbor.getName() + ": " + e);
        }
    }

    /** Answers request, whose token was read, with the id of this side; with nothing if the token is no neighbor's. */
    void answer(Envelope request) throws IOException
    {
        Message reply = new Message();
        Message msg = request.getMessage();
        if (m_neighbor != null && msg.readLong() == m_neighbor.getID())
        {
            reply.writeLong(m_neighbor.getLastReceived());
            m_neighbor.exchanged(msg.readLong());
        }
        m_session.reply(reply, request);
    }

    /** The connection dropped while the exchange was under way. */
    void notifyConnDropped()
    {
        m_dropped = true;
    }
}
