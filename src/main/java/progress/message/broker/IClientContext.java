package progress.message.broker;

import java.util.Hashtable;

import progress.message.msg.IMgram;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.IPTPFlowControlHandler;
import progress.message.zclient.Label;
import progress.message.zclient.SenderQueue;

/**
 * A client as the broker keeps it: a connected client, or a durable
 * subscription, which outlives the clients that take it. Each has its own
 * out queue, the messages sent to it and not yet acknowledged, and the
 * messages flow to disk offloaded for it.
 */
public interface IClientContext
{
    /** Its id, which stays the same for a durable subscription across the broker's starts. */
    public long getId();

    public String getAppid();

    /** The user the client connected as. */
    public String getUid();

    /** CONNECTED while it has a connection, else DISCONNECTED. */
    public int getState();

    public static final int CONNECTED = 1;
    public static final int DISCONNECTED = 2;

    /** Whether it has a connection. */
    public boolean isConnected();

    /**
     * Starts its delivery.
     *
     * @param listener unused here
     */
    public void startDelivery(Object listener);

    /** Whether it is a durable subscription. */
    public boolean isDurable();

    /** Whether the client gets each message exactly once; none does here. */
    public boolean isXOnce();

    /** Whether it stands for a group of subscribers; none does here. */
    public boolean isGroupSubscription();

    /** The version of the client's session protocol. */
    public int getClientSessionVer();

    /** The connection it is delivered over, or null while it has none. */
    public AgentConnection getConnection();

    /** The subjects it subscribes to (ISubject keys). */
    public Hashtable getSubscriptions();

    public SenderQueue getOutQueue();

    /** What holds the client back while it publishes past the out queues' limits. */
    public PublishLimiter getPublishLimiter();

    /**
     * Sends it m, a message of a queue, as a delivery of that queue.
     *
     * @param label the label it is sent with
     * @param publisher held if the message takes the out queue past its limit, or null
     * @return 0 if it took it, 1 if it rejected it (it has no connection), 2 if it discarded it
     */
    public int send(IMgram m, Label label, PublishLimiter publisher);

    /** Confirms to the client that its guaranteed acknowledgement ack is done with. */
    public void sendAckAck(IMgram ack);

    /** The flow control of the queue messages sent to it, or null: the queues hold their senders themselves. */
    public IPTPFlowControlHandler getPTPFlowControlHandler();

    /** The key of its subject filters on a message (IBrokerHandle.addSubjectFilter). */
    public Object getSubjectFilterId();

    /**
     * The message with tracking number trackingNum, if it was sent to the
     * client and is not yet acknowledged; else null.
     */
    public IMgram getPendingGuar(long trackingNum);

    /** What keeps the exactly-once messages in doubt, or null: no client is exactly-once here. */
    public ICCGuarDoubtManager getGuarDoubtManager();

    /**
     * Puts m, a message restored from the store, on its out queue, once the
     * queue is below its limit.
     *
     * @return false if the client went meanwhile
     */
    public boolean addRestoredMgram(IMgram m, boolean successor, boolean priorityPush) throws InterruptedException;

    /** Hears that m is saved to the store for it. */
    public void notifySave(IMgram m, boolean inDb);

    /**
     * Waits until it has offloaded messages and room for them on its out
     * queue.
     *
     * @return false if it had no offloaded messages for timeout ms
     */
    public boolean waitForOffloadedMsgs(int timeout) throws InterruptedException;

    public OffloadedPubSubMessage dequeueOffloaded();

    /** @return the memory size of offloadedMsg, which no longer counts */
    public int completeOffloadedMessageRestore(OffloadedPubSubMessage offloadedMsg);

    public void setRestoringOffloaded(boolean restoring);

    /** Whether what is published to it goes to the store until its offloaded messages are back. */
    public void setMsgsInDb(boolean inDb);

    /** Locks it against the changes of the brokers of the collective; the lock is reentrant. */
    public void lock();

    public void unlock();

    public boolean isDisconnected();

    /** When a durable subscription last lost its client (ms since the epoch), 0 for never. */
    public long getDisconnectTime();

    /**
     * The context of the broker of the collective that a durable
     * subscription is active on (this context for this broker), or null
     * while it is active on none.
     */
    public IClientContext getCWADSActiveBroker();

    public void setCWADSActiveBroker(IClientContext active, boolean notify);

    /** The broker it was active on before, or null. */
    public IClientContext getCWADSPreviousBroker();

    /** Sets the broker it was active on before, and logs it (DurableSMOUpdateEvt). */
    public void setCWADSPreviousBroker(IClientContext previous);

    /** The broker it restores from, or null. */
    public IClientContext getCWADSRestoringBroker();

    /** Sets the broker it restores from, and logs it (DurableSMOUpdateEvt). */
    public void setCWADSRestoringBroker(IClientContext restoring);

    /** Its durable subscription, or null. */
    public BrokerSubscription getDurableBrokerSubscription();

    /** Whether it is a broker of the collective. */
    public boolean isInterbroker();

    /** Whether its connection resumes after a failure; none does here. */
    public boolean isResumable();

    public ProxyingHandle getProxyingHandle();

    /**
     * Begins a change of its registration by this thread, which holds its
     * lock; if another thread's change is under way, unlocks it.
     *
     * @return false if another thread's change is under way
     */
    public boolean beginRegistryUpdate();

    /**
     * Waits, with its lock released, while another thread changes its
     * registration.
     *
     * @return true if it waited: it is unlocked then
     */
    public boolean waitForRegistryUpdate() throws InterruptedException;

    public void endRegistryUpdate();

    /** It is about to be disconnected, for reason. */
    public void prepareDisconnect(int reason);

    public boolean isDisconnecting();

    /** What its state changes synchronize on. */
    public Object getSyncObj();

    /** Whether it disconnects once the final remote restore to it is done. */
    public boolean getDisconnectAfterFinalRemoteRestore();

    public void setDisconnectAfterFinalRemoteRestore(boolean disconnect);

    /** Stops its delivery; what was sent and not acknowledged is sent again later. */
    public void stopDelivery();

    /** The remote restore to it is done: it has no restoring broker, and disconnects if it was to then. */
    public void handleRemoteRestoreDone();

    /** The broker senderID is now the broker it was active on before. */
    public void handleNewPreviousBrokerNotification(long senderID);

    /**
     * The root client of the connections of the client it is, or that holds it.
     *
     * @exception EClientNotRegistered if no client holds it
     */
    public long getRootId();

    /** The channel of its connection. */
    public int getChannel();

    public ClientSecurityContext getCSC();

    /** Sends m over its connection at once, past its out queue. */
    public void sendThrough(IMgram m);

    /** Sends m over its connection at once, as priority. */
    public void sendPriorityPush(IMgram m, int channel, int priority);

    /**
     * Asks the broker a durable subscription is active on, if that is a
     * neighbor, for its state (CWADSMessageHandler.sendCWADSPingRequest).
     *
     * @param rootId the root client of the client that is to take it here
     */
    public void pingIfIdle(long rootId);

    /** Whether a client holds it here. */
    public boolean isActivelyConnected();

    /**
     * Starts a restore of what the store keeps for it.
     *
     * @param remote whether it restores to a neighbor
     */
    public void createMsgRestorerAndStart(boolean remote, boolean SMO, boolean replicateOnly);
}
