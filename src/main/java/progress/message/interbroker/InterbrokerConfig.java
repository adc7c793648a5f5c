package progress.message.interbroker;

import progress.message.util.DebugState;

/**
 * Settings of the connections between the brokers of a collective, and the
 * subjects of their requests.
 */
final class InterbrokerConfig
{
    static final boolean DEBUG = DebugState.GLOBAL_DEBUG_ON;

    /** The prefix of the subjects of the requests between neighbors. */
    private static final String PREFIX = "$ISYS.IB.";

    private InterbrokerConfig()
    {
    }

    /** name as the subject of a request between neighbors. */
    static String addPrefix(String name)
    {
        return PREFIX + name;
    }
}
