package progress.message.broker;

import progress.message.interbroker.Interbroker;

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
}
