package progress.message.gr;

import progress.message.broker.INeighbor;

/**
 * Forwards what the routing queue routes to the connections of the remote
 * brokers.
 */
public class RouteForwarder
{
    /**
     * A neighbor of the collective connected. Nothing in the broker tells
     * what the route forwarder does then, so nothing is done.
     */
    public void onNewConnection(INeighbor neighbor, boolean accepted)
    {
    }
}
