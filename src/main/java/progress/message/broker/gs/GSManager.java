package progress.message.broker.gs;

import progress.message.broker.INeighbor;

/**
 * The broker's global subscriptions.
 */
public final class GSManager
{
    /** A neighbor of the collective connected. */
    public void onNewConnection(INeighbor neighbor, boolean accepted)
    {
    }
}
