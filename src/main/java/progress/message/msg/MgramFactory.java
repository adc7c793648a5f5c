package progress.message.msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.LinkedList;

import progress.message.client.EUnsupportedMgramException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.Label;
import progress.message.zclient.Message;

/**
 * Builds the mgrams of each kind, and gives the converter of a wire format
 * version. A request's parameters travel in its body, in the order its
 * build method writes them.
 */
public final class MgramFactory
{
    private static final MgramFactory s_factory = new MgramFactory();

    private MgramFactory()
    {
    }

    public static MgramFactory getMgramFactory()
    {
        return s_factory;
    }

    /**
     * The converter of the format of a session version: the plain format,
     * version 26, serves 26 and 27.
     *
     * @exception EUnsupportedMgramException for another version
     */
    public static IMgramConverter getMgramConverter(int version)
    {
        if (version < MgramConverter.VERSION || version > MgramConverter.SESSION_VERSION)
            throw new EUnsupportedMgramException("Unsupported mgram version " + version);
        return new MgramConverter();
    }

    /**
     * A connect request: the application id, user and password, the client
     * the connection is a child of, or -1, whether it may connect to a
     * broker that is not active, its load balancing (BrokerConnectHandshaker)
     * and the URL it connected to.
     */
    public IMgram buildConnect(int channel, long requestId, String appId, String user, String password, long parentId,
                               boolean standbyBrokerConnectAllowed, long loadBalancing, String url)
    {
        return request(IMgram.CONNECT, channel, requestId, new Object[] {appId, user == null ? "" : user,
                                                                          password == null ? "" : password, parentId,
                                                                          standbyBrokerConnectAllowed, loadBalancing,
                                                                          url == null ? "" : url});
    }

    /** A request without parameters: disconnect, start or stop delivery. */
    public IMgram buildRequest(int type, int channel, long requestId)
    {
        return request(type, channel, requestId, new Object[0]);
    }

    /** The request, under its token, that converts the connection of channel into one between brokers of a collective. */
    public IMgram buildIBConvertMgram(long token, int channel)
    {
        return request(IMgram.IB_CONVERT, channel, token, new Object[0]);
    }

    public IMgram buildMaySubscribe(int channel, long requestId, String subject)
    {
        return request(IMgram.MAY_SUBSCRIBE, channel, requestId, new Object[] {subject});
    }

    /**
     * @param durableName the durable subscription's name, or null
     * @param expiration the time (ms since the epoch) the subscription ends, 0 for never
     * @param selector its message selector, or null
     */
    public IMgram buildSubscribe(int channel, long requestId, String subject, String durableName, boolean noLocal, long expiration,
                                 String selector)
    {
        return request(IMgram.SUBSCRIBE, channel, requestId, new Object[] {subject, durableName == null ? "" : durableName,
                                                                            noLocal, expiration, selector == null ? "" : selector});
    }

    public IMgram buildCreateTemporaryQueue(int channel, long requestId, String queueName)
    {
        return request(IMgram.CREATE_TEMPORARY_QUEUE, channel, requestId, new Object[] {queueName});
    }

    /** Opens a receiver, or a browser, on a queue; selector may be null. */
    public IMgram buildOpenReceiver(int channel, long requestId, String queueName, String selector, boolean browser)
    {
        return request(IMgram.OPEN_RECEIVER, channel, requestId, new Object[] {queueName, selector == null ? "" : selector, browser});
    }

    public IMgram buildCloseReceiver(int channel, long requestId, String queueName, boolean browser)
    {
        return request(IMgram.CLOSE_RECEIVER, channel, requestId, new Object[] {queueName, browser});
    }

    /**
     * Asks a queue for messages: of type 1, up to count as they come; 2,
     * one if the queue holds one now; 3, up to count to browse.
     */
    public IMgram buildGet(int channel, long requestId, String queueName, short type, int count)
    {
        return request(IMgram.GET, channel, requestId, new Object[] {queueName, (long) type, (long) count});
    }

    public IMgram buildUnsubscribe(int channel, long requestId, long subscriptionId)
    {
        return request(IMgram.UNSUBSCRIBE, channel, requestId, new Object[] {subscriptionId});
    }

    /**
     * A message to publish, as envelope holds it; one that was delivered,
     * sent on, keeps its message id.
     */
    public IMgram buildMessage(int channel, long requestId, Envelope envelope)
    {
        Mgram m = new Mgram(IMgram.MESSAGE, channel);
        m.m_requestId = requestId;
        Mgram delivered = (Mgram) envelope.getMgram();
        if (delivered != null)
        {
            m.m_brokerId = delivered.m_brokerId;
            m.m_localId = delivered.m_localId;
            m.m_timestamp = delivered.m_timestamp;
        }
        Message msg = envelope.getMessage();
        Label label = envelope.getLabel();
        m.m_subject = msg.getSubject() == null ? null : msg.getSubject().getSubjectString();
        try
        {
            m.m_body = msg.getBody();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        m.m_properties.putAll(msg.getProperties());
        m.m_expiration = label.getExpirationTime();
        m.m_priority = label.getPriority();
        m.setFlag(Mgram.PERSISTENT, label.isPersistent());
        m.setFlag(Mgram.GUARANTEED, label.isGuaranteed());
        m.setFlag(Mgram.DISCARDABLE, label.isDiscardable());
        return m;
    }

    /**
     * Gives m, as the broker brokerId takes it from its publisher, its
     * message id: brokerId, number, which no other message of that broker
     * has, and the time now.
     */
    public void setMessageId(IMgram m, long brokerId, long number)
    {
        Mgram mgram = (Mgram) m;
        mgram.m_brokerId = brokerId;
        mgram.m_localId = number;
        mgram.m_timestamp = System.currentTimeMillis();
    }

    /** A request message, to be answered on replySubject. */
    public IMgram buildRequestMessage(int channel, long requestId, Envelope envelope, String replySubject)
    {
        Mgram m = (Mgram) buildMessage(channel, requestId, envelope);
        m.m_replySubject = replySubject;
        m.setFlag(Mgram.REQUEST, true);
        return m;
    }

    /** The reply to request, sent to its reply subject. */
    public IMgram buildReplyMessage(int channel, Envelope reply, Envelope request)
    {
        Mgram m = (Mgram) buildMessage(channel, request.getMgram().getRequestId(), reply);
        m.m_subject = request.getReplySubject();
        m.setFlag(Mgram.REPLY, true);
        return m;
    }

    public IMgram buildAck(int channel, long subscriptionId, long deliveryId)
    {
        Mgram m = new Mgram(IMgram.ACK, channel);
        m.m_subscriptionId = subscriptionId;
        m.m_deliveryId = deliveryId;
        return m;
    }

    /** The guaranteed acknowledgement of the delivery deliveryId of a queue message. */
    public IMgram buildQueueAck(int channel, long deliveryId)
    {
        Mgram m = (Mgram) buildAck(channel, IMgram.QUEUE_SUBSCRIPTION, deliveryId);
        m.setFlag(Mgram.GUARANTEED, true);
        return m;
    }

    /** The notice that the delivery of what a broker held for the durable subscription durableId finished. */
    public IMgram buildDeliveryFinished(long durableId)
    {
        return notice(IMgram.DELIVERY_FINISHED, durableId);
    }

    /** The notice that the remote restore of the durable subscription durableId is done. */
    public IMgram buildRemoteRestorePhasesDoneMgram(long durableId)
    {
        return notice(IMgram.REMOTE_RESTORE_DONE, durableId);
    }

    private static IMgram notice(int type, long durableId)
    {
        Mgram m = new Mgram(type, 0);
        m.m_body = ByteBuffer.allocate(8).putLong(durableId).array();
        return m;
    }

    /** The broker's disconnect of the client on channel. */
    public IMgram buildDisconnectReply(int channel, boolean dropped)
    {
        return request(IMgram.DISCONNECT, channel, 0, new Object[] {dropped});
    }

    /** The successful answer to request. */
    public IMgram buildResult(IMgram request, long result)
    {
        Mgram m = answer(request, 0);
        m.m_body = bytes(new Object[] {result});
        return m;
    }

    /** The answer to request that it failed. */
    public IMgram buildError(IMgram request, int errorId, String text)
    {
        Mgram m = answer(request, errorId);
        m.m_body = bytes(new Object[] {text == null ? "" : text});
        return m;
    }

    /**
     * The delivery of published to the connection on channel.
     *
     * @param subscriptionId the subscription it is delivered for, 0 for a
     *        message directed to the client
     * @return the delivery: guaranteed if published is guaranteed and
     *         persistent, that is kept until acknowledged
     */
    public IMgram buildDelivery(IMgram published, int channel, long subscriptionId, long deliveryId, boolean successor)
    {
        Mgram m = ((Mgram) published).copy();
        m.m_channel = channel;
        m.m_subscriptionId = subscriptionId;
        m.m_deliveryId = deliveryId;
        m.setFlag(Mgram.SUCCESSOR, successor);
        m.setFlag(Mgram.GUARANTEED, published.isGuarenteed() && published.isJMSPersistent());
        return m;
    }

    /** published as the queue queueName holds it, under the tracking number tracking. */
    public IMgram buildQueueMessage(IMgram published, String queueName, long tracking)
    {
        Mgram m = ((Mgram) published).copy();
        m.m_deliveryId = tracking;
        m.getBrokerHandle().setLocalQueueName(queueName);
        return m;
    }

    /** m as the dead message queue takes it, under the tracking number tracking: with properties added, and no expiration. */
    public IMgram buildDeadMessage(IMgram m, String queueName, long tracking, Hashtable properties)
    {
        Mgram dead = (Mgram) buildQueueMessage(m, queueName, tracking);
        dead.m_properties = new Hashtable(dead.m_properties);
        dead.m_properties.putAll(properties);
        dead.m_expiration = 0;
        return dead;
    }

    /**
     * An operation mgram of the given operation type, without mgrams yet;
     * its parameters go to its payload.
     */
    public IMgram buildOperationMgram(int operationType)
    {
        Mgram m = new Mgram(IMgram.OPERATION, 0);
        m.m_operationType = operationType;
        m.m_mgrams = new LinkedList();
        return m;
    }

    /** A state event mgram that carries evt. */
    public IMgram buildStateEventMgram(IStateEvent evt, boolean tteTTLConvert)
    {
        Mgram m = new Mgram(IMgram.STATE_EVENT, 0);
        try
        {
            m.setStateEvent(evt, tteTTLConvert);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return m;
    }

    /**
     * An mgram that carries m as it is.
     *
     * @param tteTTLConvert no effect here: the format's times are always in milliseconds
     */
    public IMgram buildReplicatedMgram(IMgram m, boolean tteTTLConvert)
    {
        Mgram r = new Mgram(IMgram.REPLICATED, 0);
        r.m_mgrams = new LinkedList();
        r.m_mgrams.add(m);
        return r;
    }

    /** The mark at the end of a complete transaction file. */
    public IMgram buildTxnEOFMarker()
    {
        return new Mgram(IMgram.TXN_EOF_MARKER, 0);
    }

    private static Mgram answer(IMgram request, int errorId)
    {
        Mgram m = new Mgram(IMgram.RESULT, request.getChannel());
        m.m_requestId = request.getRequestId();
        m.m_errorId = errorId;
        return m;
    }

    /**
     * A request of the given type whose body holds params (String, Long or
     * Boolean), in their order.
     */
    public IMgram buildRequest(int type, int channel, long requestId, Object[] params)
    {
        return request(type, channel, requestId, params);
    }

    private static Mgram request(int type, int channel, long requestId, Object[] params)
    {
        Mgram m = new Mgram(type, channel);
        m.m_requestId = requestId;
        m.setFlag(Mgram.REQUEST, true);
        m.m_body = bytes(params);
        return m;
    }

    private static byte[] bytes(Object[] params)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            for (int i = 0; i < params.length; i++)
            {
                if (params[i] instanceof String)
                    out.writeUTF((String) params[i]);
                else if (params[i] instanceof Long)
                    out.writeLong((Long) params[i]);
                else
                    out.writeBoolean((Boolean) params[i]);
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
