package progress.message.broker;

/**
 * A neighbor broker of this one in its collective, as a remote broker.
 */
public interface INeighbor extends IRemoteBroker
{
    /** Its client id here. */
    public long getID();

    /**
     * Connects to it, at its URL, or its backup's, unless it is connected or
     * is not to be connected from here.
     *
     * @return false if it is to be tried again
     */
    public boolean connect(boolean backup) throws InterruptedException;

    /** Its client context here, or null while it is not connected. */
    public IClientContext getClient();
}
