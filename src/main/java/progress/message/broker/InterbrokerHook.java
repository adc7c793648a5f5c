package progress.message.broker;

import java.io.IOException;

import progress.message.interbroker.Interbroker;
import progress.message.msg.IMgram;
import progress.message.zclient.Message;

/**
 * Where the broker meets the other brokers of its cluster; this broker
 * joins none, so no hook is set and no client is a neighbor broker.
 */
public final class InterbrokerHook
{
    private InterbrokerHook()
    {
    }

    public static boolean isSet()
    {
        return false;
    }

    public static boolean isNeighbor(long clientId)
    {
        return false;
    }

    /** The neighbors connected now. */
    public static INeighbor[] getActiveNeighbors()
    {
        return Interbroker.getInterbroker().getActiveNeighbors();
    }

    /** Tells each neighbor of the event type of the durable subscription cc, whose subscription is bs. */
    public static void notifyCWADSEvent(int type, IClientContext cc, BrokerSubscription bs)
    {
        if (!isSet())
            return;
    }

    /** Tells the neighbor brokerId of the event type of the durable subscription cc. */
    public static void sendCWADSEvent(int type, IClientContext cc, long brokerId) throws EGeneralCWADSException
    {
        if (!isSet())
            return;
    }

    /**
     * Sends the neighbor brokerId m, a message stored here for the durable
     * subscription durableId, which is active there.
     *
     * @return false if it is not sent
     */
    public static boolean sendCWADSMessage(long brokerId, long durableId, IMgram m) throws IOException
    {
        return false;
    }

    /**
     * Sends the neighbor brokerId msg, a request about durable subscriptions
     * (DurableManager.performCWADSRequest).
     *
     * @return false if it is not sent
     */
    public static boolean sendCWADSRequest(long brokerId, Message msg)
    {
        return false;
    }

    /** Sends the neighbor brokerId msg, the reply to its request (DurableManager.answerCWADSRequest). */
    public static void sendCWADSReply(long brokerId, Message msg)
    {
    }
}
