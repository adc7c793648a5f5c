package progress.message.broker;

import java.util.Enumeration;
import java.util.List;

import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.msg.IMgram;
import progress.message.util.IndexedList;

/**
 * A queue as the broker's clients use it: messages come in with put, after
 * their bytes were reserved; receivers and browsers open on it and ask for
 * messages with get; the dispatcher hands the messages on.
 */
public interface IAgentQueue extends IQueueInfo
{
    /** Its address, the subject a message is sent to it on: $Q. and its name. */
    public String getQueueAddress();

    public void start();

    public void close();

    /** Puts m on the queue, sent by the client sender_cid. */
    public void put(IMgram m, long sender_cid);

    public void enqueue(IMgram m);

    /**
     * Reserves the bytes of a message on their way.
     *
     * @return false if the queue has no room for them
     */
    public boolean reserve(IMgram m);

    public boolean reserve(int size);

    /** @return whether the queue went past its maximum size */
    public boolean forceReserve(IMgram m);

    public void unreserve(int size);

    /**
     * Takes a request of the client cid: type 1, for up to count messages as
     * they come; 2, for one now, if there is one; 3, to browse the next
     * count.
     */
    public void get(long cid, short type, int count, boolean isRemoteGetRequest);

    /**
     * Hands messages to receivers; clientId -1 for any.
     *
     * @return how many it handed on
     */
    public int dispatch(long clientId, int count, boolean forRemoteBroker) throws InterruptedException;

    public void onOutstandingLocalClientGetRequests();

    /** The client acknowledged the message tracking; ackTracking is its acknowledgement's. */
    public void acknowledge(long tracking, long ackTracking);

    public IMgram dequeue(long clientId) throws InterruptedException;

    public IMgram dequeueByTrackingNum(long trackingNum);

    public boolean openReceiver(long clientId) throws ParseException, TokenMgrError;

    public boolean openReceiver(long clientId, String selector) throws ParseException, TokenMgrError;

    public void closeReceiver(long clientId);

    public boolean openBrowser(long clientId) throws ParseException, TokenMgrError;

    public boolean openBrowser(long clientId, String selector) throws ParseException, TokenMgrError;

    /** @return false if the client had no browser open */
    public boolean closeBrowser(long clientId);

    public int getReceiverCount();

    public int getNonDelayableReceiverCount();

    public void incrementNonDelayableReceiverCount();

    public void decrementNonDelayableReceiverCount();

    /** Puts messages that were taken from it back. */
    public void restore(IndexedList unacked, boolean preserveRedelivery, boolean notifyMsgEnqueued);

    public void restore(Enumeration enu, boolean preserveRedelivery, boolean notifyMsgEnqueued);

    /** Puts the messages the store kept for it on it, at the broker's start. */
    public void restore(List elems);

    public void clear() throws InterruptedException;

    /** Hands its expired messages to the cleanup thread. */
    public void clearExpiredMsgs() throws InterruptedException;

    public void forcedSave();

    /** The lock its messages are taken under. */
    public Object getDequeueLock();

    public long getMaxQueueSizeInBytes();

    public void setMaxQueueSizeInBytes(long max);

    public int getMaxQueueSizeInKiloBytes();

    public void setMaxQueueSizeInKiloBytes(int max);

    /** The percentage of its maximum size that its messages take. */
    public long getPercentageFull();

    public boolean isReadOnly();

    public void setReadOnlyMode(boolean mode);

    public void setReadExclusiveMode(boolean mode);

    public boolean isWriteOnly();

    public void setWriteOnlyMode(boolean mode);

    public boolean isWriteExclusive();

    public void setWriteExclusiveMode(boolean mode);

    public void setGlobal(boolean global);

    public void setClustered(boolean clustered);

    public void setFlowControl(boolean fc);
}
