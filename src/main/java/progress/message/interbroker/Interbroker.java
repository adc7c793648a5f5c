package progress.message.interbroker;

import progress.message.broker.INeighbor;

/**
 * The broker's collective of neighbor brokers; it has none until the
 * broker joins one.
 */
public final class Interbroker
{
    private static final Interbroker s_interbroker = new Interbroker();

    private Interbroker()
    {
    }

    public static Interbroker getInterbroker()
    {
        return s_interbroker;
    }

    /** The neighbors connected now. */
    public INeighbor[] getActiveNeighbors()
    {
        return new INeighbor[0];
    }
}
