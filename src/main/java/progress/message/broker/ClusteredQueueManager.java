package progress.message.broker;

/**
 * The queues that the brokers of a collective share (QueueHolder's
 * CLUSTERED).
 */
public final class ClusteredQueueManager
{
    /**
     * A neighbor connected. Nothing in the broker tells what its clustered
     * queues exchange then, so nothing is done.
     */
    public void onNewConnection(INeighbor neighbor)
    {
    }
}
