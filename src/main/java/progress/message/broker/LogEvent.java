package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.zclient.DebugObject;
import progress.message.zclient.IStateEvent;

/**
 * An event of the broker's recovery log. In the log each event is a 14-byte
 * header (short type, long sequence number, int body length) and the body
 * its subclass writes. Replay rebuilds an event by its type code with the
 * subclass's no-argument constructor and readBodyFromStream, then redoes it.
 * As a state event it is written by the log, then executed (onFlush), and
 * it is what the active broker of a replicated pair sends to the standby.
 */
public abstract class LogEvent extends DebugObject implements IStateEvent
{
    /** The length of the header. */
    static final int HEADER_LENGTH = 14;

    private long m_seqNo = -1;
    private boolean m_replicateOnly = false;
    private boolean m_highPriority = false;
    private boolean m_action = false;
    private long m_actionTrackingNum = -1;
    private IStateEvent m_replOnlyEvt = null;
    private IStateEvent m_next = null;
    private IStateEvent m_prev = null;
    private boolean m_inQueue = false;
    // 0 not yet written and executed, 1 done, 2 the log cannot write it
    private byte m_flushState = 0;

    /** The type code that names the event's class in the log. */
    public abstract short type();

    /** The memory its body takes: by default its size in the log. */
    protected int memSizeBody()
    {
        return serializedSizeBody();
    }

    /** The size of its body as it is replicated: by default its size in the log. */
    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected abstract int serializedSizeBody();

    /**
     * Writes the body as the log keeps it: by default as writeBodyToStream
     * writes it.
     *
     * @exception ELogEventTooLong if it takes more than maxbytes
     */
    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBodyToStream(os, false);
    }

    protected abstract void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException;

    protected abstract void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException;

    /** Does again, at replay, what the event records. */
    public abstract void redo(RecoveryMgr rm);

    /** Its sequence number in the log, -1 until the log takes it. */
    public long getSeqNo()
    {
        return m_seqNo;
    }

    public void setSeqNo(long seqNo)
    {
        m_seqNo = seqNo;
    }

    public boolean hasValidSeqNo()
    {
        return m_seqNo >= 0;
    }

    /** How many sequence numbers it takes. */
    public int getNumSeqNos()
    {
        return 1;
    }

    /**
     * Marks the event as one for the standby broker of a replicated pair
     * alone, not for the local log.
     */
    public void setReplicateOnly(boolean replicateOnly)
    {
        m_replicateOnly = replicateOnly;
    }

    public boolean isReplicateOnly()
    {
        return m_replicateOnly;
    }

    /** Called once the event is written to the log. */
    protected void onFlush()
    {
    }

    /** Runs onFlush, then wakes the callers waiting for the event. */
    public void exec()
    {
        onFlush();
        setFlushState((byte) 1);
    }

    private synchronized void setFlushState(byte state)
    {
        m_flushState = state;
        notifyAll();
    }

    /** No effect here: waitForFlush waits without being announced. */
    public void setWaitingForFlush()
    {
    }

    public synchronized void waitForFlush() throws InterruptedException
    {
        while (m_flushState == 0)
            wait();
        if (m_flushState == 2)
            throw new InterruptedException();
    }

    public void setFlushUnflushable()
    {
        setFlushState((byte) 2);
    }

    public void setHighPriority()
    {
        m_highPriority = true;
    }

    public boolean isHighPriority()
    {
        return m_highPriority;
    }

    public long getActionTrackingNum()
    {
        return m_actionTrackingNum;
    }

    public void setActionTrackingNum(long trackingNum)
    {
        m_actionTrackingNum = trackingNum;
    }

    public boolean isAction()
    {
        return m_action;
    }

    public void setAction(boolean value)
    {
        m_action = value;
    }

    /** Executed by the log itself, not by an action processor. */
    public boolean utilizeActionProcessor()
    {
        return false;
    }

    /** The log executes each event as soon as it wrote it. */
    public boolean canBeDelayed()
    {
        return false;
    }

    /** No event here cancels what the log holds, or starts a set of events. */
    public boolean cancelLog()
    {
        return false;
    }

    public boolean startLog()
    {
        return false;
    }

    public boolean usesClientRegistry()
    {
        return false;
    }

    public boolean usesSubscriptionTable()
    {
        return false;
    }

    public long getClientID()
    {
        return -1;
    }

    /** The log writes each event at once. */
    public boolean mustBeBuffered()
    {
        return false;
    }

    public void write2log(OutputStream out, long maxbytes) throws IOException, ELogEventTooLong
    {
        writeBodyToLog(out, maxbytes);
    }

    public void writeToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        writeBodyToStream(os, tteTTLConvert);
    }

    public int memsize()
    {
        return HEADER_LENGTH + memSizeBody();
    }

    public int length()
    {
        return HEADER_LENGTH + serializedSizeBody();
    }

    public IStateEvent getNext()
    {
        return m_next;
    }

    public void setNext(IStateEvent next)
    {
        m_next = next;
    }

    public IStateEvent getPrev()
    {
        return m_prev;
    }

    public void setPrev(IStateEvent prev)
    {
        m_prev = prev;
    }

    public boolean isInQueue()
    {
        return m_inQueue;
    }

    public void setInQueue(boolean iq)
    {
        m_inQueue = iq;
    }

    public IStateEvent getReplOnlyEvt()
    {
        return m_replOnlyEvt;
    }

    public void setReplOnlyEvt(IStateEvent replOnlyEvt)
    {
        m_replOnlyEvt = replOnlyEvt;
    }

    /** An event holds nothing it could drop once written. */
    public void saveMemory()
    {
    }

    public boolean delayLogLimiterRelease()
    {
        return false;
    }

    public String toString()
    {
        return "LogEvent " + type() + " #" + m_seqNo + ": ";
    }
}
