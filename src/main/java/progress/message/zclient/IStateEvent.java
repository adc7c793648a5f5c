package progress.message.zclient;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.broker.ELogEventTooLong;

/**
 * A state event: a change of the broker's state that its recovery log
 * records and, in a replicated pair, the active broker replicates to the
 * standby. The log writes it, then executes it; queues of events link them
 * through getNext and getPrev.
 */
public interface IStateEvent
{
    public long getSeqNo();

    public void setSeqNo(long seqno);

    /** How many sequence numbers of the log it takes. */
    public int getNumSeqNos();

    /** Whether the log gave it a sequence number. */
    public boolean hasValidSeqNo();

    public void setHighPriority();

    public boolean isHighPriority();

    /** Marks that a caller waits in waitForFlush. */
    public void setWaitingForFlush();

    /** Waits until the log wrote and executed it. */
    public void waitForFlush() throws InterruptedException;

    /** The log cannot write it: its waiters stop waiting, with InterruptedException. */
    public void setFlushUnflushable();

    public long getActionTrackingNum();

    public void setActionTrackingNum(long trackingNum);

    public boolean isAction();

    public void setAction(boolean value);

    public boolean utilizeActionProcessor();

    /** Whether the log may execute it later than it writes it. */
    public boolean canBeDelayed();

    public boolean cancelLog();

    public boolean startLog();

    public boolean usesClientRegistry();

    public boolean usesSubscriptionTable();

    /** The client it is about, or -1. */
    public long getClientID();

    public boolean mustBeBuffered();

    /** Writes its body as the log keeps it. */
    public void write2log(OutputStream out, long maxbytes) throws IOException, ELogEventTooLong;

    /** Writes its body as it is replicated. */
    public void writeToStream(OutputStream os, boolean tteTTLConvert) throws IOException;

    public int memsize();

    /** Its length in the log, header included. */
    public int length();

    public IStateEvent getNext();

    public void setNext(IStateEvent next);

    public IStateEvent getPrev();

    public void setPrev(IStateEvent prev);

    public boolean isInQueue();

    public void setInQueue(boolean iq);

    /** Does what it records, once the log wrote it. */
    public void exec();

    /** Whether it is for the standby broker alone, not for the local log. */
    public boolean isReplicateOnly();

    public IStateEvent getReplOnlyEvt();

    public void setReplOnlyEvt(IStateEvent replOnlyEvt);

    /** The type code that names its class in the log. */
    public short type();

    /** Drops what it holds that the log no longer needs. */
    public void saveMemory();

    /** Whether the log's limiter is released later than when it is executed. */
    public boolean delayLogLimiterRelease();
}
