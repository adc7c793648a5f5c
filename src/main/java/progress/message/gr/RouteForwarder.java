package progress.message.gr;

import progress.message.broker.INeighbor;

/**
 * The route forwarder of the router manager, which the routing queue keeps
 * and the collective tells of each neighbor that connects. It forwards
 * nothing: what the routing queue routes waits in the pending queue of its
 * remote broker, whose routing connection sends it on.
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
