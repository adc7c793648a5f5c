package progress.message.broker;

/**
 * A neighbor broker of this one in its collective, as a remote broker.
 */
public interface INeighbor extends IRemoteBroker
{
    /** Its client context here, or null while it is not connected. */
    public IClientContext getClient();
}
