package progress.message.broker;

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
}
