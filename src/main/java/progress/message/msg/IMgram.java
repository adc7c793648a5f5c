package progress.message.msg;

import java.io.DataInput;

import progress.message.zclient.ISidebandData;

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

    public int getType();

    public byte getVersion();

    /** The channel of the connection it is for, on the socket it crosses. */
    public int getChannel();

    public boolean isRequest();

    public boolean isReply();

    public boolean isGuarenteed();

    public boolean isJMSPersistent();

    /** Whether it was delivered before and not acknowledged. */
    public boolean isSuccessor();

    public int getPriority();

    /** The time (ms since the epoch) after which it is not delivered; 0 for never. */
    public long getTTE();

    public String getSubject();

    public String getReplySubject();

    /** The request a reply answers, or that a request is. */
    public long getRequestId();

    public long getSubscriptionId();

    public long getDeliveryId();

    /** A result's error id, 0 if it is no error. */
    public int getErrorId();

    public boolean hasSidebandData();

    public ISidebandData getSidebandData();

    public byte[] getBody();

    /** Reads the body from its start. */
    public DataInput getPayloadInputStreamHandle();

    /** Its length on the wire, length field included. */
    public int networkLength();
}
