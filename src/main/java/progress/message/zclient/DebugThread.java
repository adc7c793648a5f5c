package progress.message.zclient;

import progress.message.util.DebugState;

/**
 * Base of the broker's and client's threads. A subclass puts its work in
 * threadMain and checks isShuttingDown; shutdown asks the thread to stop and
 * interrupts it.
 */
public abstract class DebugThread extends Thread
{
    public boolean DEBUG = DebugState.GLOBAL_DEBUG_ON;

    /** Whether the thread reports the points it passes (callback): with debug flag 2048. */
    public boolean CALLBACK = DebugState.GLOBAL_DEBUG_ON && (DebugState.DEBUG_FLAGS & 2048) != 0;

    private volatile boolean m_shuttingDown = false;

    public DebugThread(String name)
    {
        super(name);
    }

    public abstract void threadMain() throws Exception;

    public void run()
    {
        try
        {
            threadMain();
        }
        catch (InterruptedException e)
        {
            // asked to stop
        }
        catch (Throwable t)
        {
            if (!m_shuttingDown)
                SessionConfig.logMessage(getName() + ": " + t, SessionConfig.getLevelWarning());
        }
        if (DEBUG)
            debug("exiting");
    }

    /**
     * Asks the thread to stop: isShuttingDown turns true and the thread is
     * interrupted out of any wait.
     */
    public void shutdown()
    {
        m_shuttingDown = true;
        interrupt();
    }

    public boolean isShuttingDown()
    {
        return m_shuttingDown;
    }

    /**
     * Starts the thread unless it was started or asked to stop before.
     *
     * @return whether it runs, or ran, and was not asked to stop
     */
    public synchronized boolean startIfNotStartedOrShutdown()
    {
        if (getState() == State.NEW && !m_shuttingDown)
            start();
        return !m_shuttingDown;
    }

    /**
     * Writes msg when debugging is on and one of the debug flags in mask is
     * set.
     */
    public void logDebug(int mask, String msg)
    {
        if (checkDebugFlags(mask))
            debug(msg);
    }

    /** Whether debugging is on and one of the debug flags in mask is set. */
    public boolean checkDebugFlags(int mask)
    {
        return DEBUG && (DebugState.DEBUG_FLAGS & mask) != 0;
    }

    public void debug(String msg)
    {
        DebugObject.class_debug(getName(), msg);
    }

    /** Reports that the thread passed the point what, with a code and data, in its debug output. */
    public void callback(String what, int code, Object data)
    {
        DebugObject.class_debug(getName(), "passed " + what + " (" + code + (data == null ? "" : ", " + data) + ")");
    }
}
