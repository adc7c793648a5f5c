package progress.message.util;

/**
 * Switches the debug output of DebugObject and DebugThread. Debugging is on
 * when the system property progress.message.debug is set; its value, when a
 * number, gives the debug flags that checkDebugFlags tests.
 */
public final class DebugState
{
    public static final boolean GLOBAL_DEBUG_ON = System.getProperty("progress.message.debug") != null;

    public static final int DEBUG_FLAGS = Integer.getInteger("progress.message.debug", 0).intValue();

    private DebugState()
    {
    }
}
