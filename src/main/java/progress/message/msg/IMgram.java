package progress.message.msg;

import java.io.ObjectInput;
import java.io.ObjectOutput;

import progress.message.zclient.ISidebandData;
import progress.message.zclient.ISubject;

/**
 * A message as the broker holds it, and each request and reply that passes
 * between the client library and the broker. JMS header fields and
 * properties travel in its sideband data.
 */
public interface IMgram
{
    /** Types: a client's connect request. */
    public static final int CONNECT = 1;
    /** A message: a publish, a request, a reply or a delivery. */
    public static final int MESSAGE = 2;
    /** A consumer's acknowledgement of a delivery. */
    public static final int ACK = 3;
    public static final int DISCONNECT = 5;
    public static final int START_DELIVERY = 6;
    public static final int STOP_DELIVERY = 7;
    public static final int MAY_SUBSCRIBE = 8;
    public static final int SUBSCRIBE = 9;
    public static final int UNSUBSCRIBE = 10;
    /** The broker's answer to a request: a result, or an error id and text. */
    public static final int RESULT = 11;
    /** Queue requests: a temporary queue, a receiver or browser opening or closing, a get of messages. */
    public static final int CREATE_TEMPORARY_QUEUE = 12;
    public static final int OPEN_RECEIVER = 13;
    public static final int CLOSE_RECEIVER = 14;
    public static final int GET = 15;
    /** A ping, answered with a result. */
    public static final int PING = 16;
    /**
     * Types of the replication between the brokers of a fault tolerant pair:
     * a request or answer that converts a connection into a replication
     * channel; a state event (getStateEventHandle); an operation
     * (getOperationHandle); an mgram replicated as it is
     * (getReplicatedMgramHandle); a request of the replication.
     */
    public static final int FT_CONVERT = 22;
    public static final int STATE_EVENT = 24;
    /** The request, with its token, that converts a connection into one between brokers of a collective. */
    public static final int IB_CONVERT = 23;
    public static final int OPERATION = 25;
    public static final int REPLICATED = 29;
    public static final int REPLICATION_REQUEST = 34;
    /** The mark at the end of a complete transaction file. */
    public static final int TXN_EOF_MARKER = 30;
    /**
     * Notices from a broker of a collective to another about a durable
     * subscription, whose id is the payload's long: the delivery of what it
     * held for it finished; its remote restore is done.
     */
    public static final int DELIVERY_FINISHED = 41;
    public static final int REMOTE_RESTORE_DONE = 42;

    /** The subscription id of a delivery from a queue, and of its acknowledgement, which goes to the queue. */
    public static final long QUEUE_SUBSCRIPTION = -1;

    public int getType();

    public byte getVersion();

    /** The channel of the connection it is for, on the socket it crosses. */
    public int getChannel();

    public boolean isRequest();

    public boolean isReply();

    public boolean isGuarenteed();

    /** Whether it is protected by a quality of protection. */
    public boolean isSecure();

    /** Makes what was written to its payload part of the mgram. */
    public void sync();

    public void setMgramNonSecure();

    /** Makes it a message delivered reliably, not kept until acknowledged. */
    public void setReliable();

    public boolean isJMSPersistent();

    /** Whether it was delivered before and not acknowledged. */
    public boolean isSuccessor();

    public void setSuccessor(boolean successor);

    /** Its JMS priority, 0 to 9. */
    public byte getPriority();

    /** The time (ms since the epoch) after which it is not delivered; 0 for never. */
    public long getTTE();

    /** Whether it has a time after which it is not delivered. */
    public boolean isTTE();

    /** Whether it stays in an out queue past its expiration. */
    public boolean getNoOutqueueExpire();

    /** Whether it may be dropped rather than held back by flow control. */
    public boolean isDiscardable();

    /** Whether it is a non-persistent message that a fault tolerant pair replicates. */
    public boolean isNonPersistentReplicated();

    public ISubject getSubject();

    public String getReplySubject();

    /** The request a reply answers, or that a request is. */
    public long getRequestId();

    public long getSubscriptionId();

    public long getDeliveryId();

    /** A delivery's tracking number: its delivery id. */
    public long getGuarenteedTrackingNum();

    public void setGuarenteedTrackingNum(long tracking);

    /** A result's error id, 0 if it is no error. */
    public int getErrorId();

    public boolean hasSidebandData();

    public ISidebandData getSidebandData();

    /** Its sideband data, to be read only. */
    public ISidebandData getSidebandDataReadOnly();

    public byte[] getBody();

    /** Reads the body from its start. */
    public ObjectInput getPayloadInputStreamHandle();

    /** Writes on at the end of the body. */
    public ObjectOutput getPayloadOutputStreamHandle();

    /** Its length on the wire, length field included. */
    public int networkLength();

    /** An estimate of the memory it takes, in bytes. */
    public int memoryLength();

    /** The size an out queue's limiter counts it for. */
    public int getLimiterSize();

    /** The size a queue counts it for. */
    public int getEnqueuedSize();

    public IBrokerHandle getBrokerHandle();

    /** The mgrams of a batch, or null: this format has no batch mgrams. */
    public IBatchHandle getBatchHandle();

    /** The operation of an operation mgram, or null. */
    public IOperationHandle getOperationHandle();

    /** The state event of a state event mgram, or null. */
    public IStateEventHandle getStateEventHandle();

    /** What a replicated mgram carries, or null. */
    public IReplicatedMgramHandle getReplicatedMgramHandle();
}
