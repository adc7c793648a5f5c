package progress.message.broker;

import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;

/**
 * Counts the memory that the broker's messages offloaded by flow to disk
 * still take: the queue elements that stand for them.
 */
public final class FlowToDiskMemoryManager extends DebugObject
{
    private static final FlowToDiskMemoryManager s_manager = new FlowToDiskMemoryManager();

    private long m_memorySize = 0;

    private FlowToDiskMemoryManager()
    {
        super("FlowToDiskMemoryManager");
    }

    public static FlowToDiskMemoryManager getFlowToDiskMemoryManager()
    {
        return s_manager;
    }

    /**
     * Counts delta bytes more (fewer, if negative).
     *
     * @param cc the client whose offloaded message it is, or null
     * @param m the message offloaded, or null
     */
    public synchronized void updateMemorySize(int delta, IClientContext cc, IMgram m)
    {
        m_memorySize += delta;
        if (DEBUG)
            debug("offloaded memory " + m_memorySize + " after " + delta + (cc == null ? "" : " for " + cc.getAppid()));
    }

    public synchronized long getMemorySize()
    {
        return m_memorySize;
    }
}
