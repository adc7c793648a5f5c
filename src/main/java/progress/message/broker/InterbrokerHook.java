package progress.message.broker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import progress.message.interbroker.Interbroker;
import progress.message.msg.IMgram;
import progress.message.zclient.Message;

/**
 * Where the broker meets the other brokers of its collective: set while the
 * broker is one of a collective; its neighbors are clients of the broker.
 */
public final class InterbrokerHook
{
    private InterbrokerHook()
    {
    }

    public static boolean isSet()
    {
        return Config.ENABLE_INTERBROKER;
    }

    public static boolean isNeighbor(long clientId)
    {
        return isSet() && Interbroker.getInterbroker().isNeighbor(clientId);
    }

    /** The neighbors connected now. */
    public static INeighbor[] getActiveNeighbors()
    {
        return Interbroker.getInterbroker().getActiveNeighbors();
    }

    /** Tells each neighbor of the event type of the durable subscription cc, whose subscription is bs. */
    public static void notifyCWADSEvent(int type, IClientContext cc, BrokerSubscription bs)
    {
        if (isSet())
            Interbroker.getInterbroker().notifyCWADSEvent(type, cc, bs);
    }

    /** Tells the neighbor brokerId of the event type of the durable subscription cc. */
    public static void sendCWADSEvent(int type, IClientContext cc, long brokerId) throws EGeneralCWADSException
    {
        if (isSet())
            Interbroker.getInterbroker().sendCWADSEvent(type, cc, brokerId);
    }

    /**
     * Sends the neighbor brokerId m, a message stored here for the durable
     * subscription durableId, which is active there.
     *
     * @return false if it is not sent
     */
    public static boolean sendCWADSMessage(long brokerId, long durableId, IMgram m) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MgramSerializer.getMgramSerializer().serialize(bytes, m, false);
        Message msg = new Message();
        msg.writeLong(durableId);
        msg.writeInt(bytes.size());
        msg.write(bytes.toByteArray());
        return isSet() && Interbroker.getInterbroker().sendCWADS(brokerId, "CWADSMessage", msg);
    }

    /**
     * Sends the neighbor brokerId msg, a request about durable subscriptions
     * (DurableManager.performCWADSRequest).
     *
     * @return false if it is not sent
     */
    public static boolean sendCWADSRequest(long brokerId, Message msg)
    {
        return isSet() && Interbroker.getInterbroker().sendCWADS(brokerId, "CWADSRequest", msg);
    }

    /** Sends the neighbor brokerId msg, the reply to its request (DurableManager.answerCWADSRequest). */
    public static void sendCWADSReply(long brokerId, Message msg)
    {
        if (isSet())
            Interbroker.getInterbroker().sendCWADS(brokerId, "CWADSReply", msg);
    }
}
