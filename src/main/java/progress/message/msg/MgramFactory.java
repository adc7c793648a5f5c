package progress.message.msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import progress.message.client.EUnsupportedMgramException;
import progress.message.zclient.Envelope;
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
     * @exception EUnsupportedMgramException for a version other than 26
     */
    public static IMgramConverter getMgramConverter(int version)
    {
        if (version != MgramConverter.VERSION)
            throw new EUnsupportedMgramException("Unsupported mgram version " + version);
        return new MgramConverter();
    }

    /**
     * A connect request: the application id, user and password, and the
     * client the connection is a child of, or -1.
     */
    public IMgram buildConnect(int channel, long requestId, String appId, String user, String password, long parentId)
    {
        return request(IMgram.CONNECT, channel, requestId, new Object[] {appId, user == null ? "" : user,
                                                                          password == null ? "" : password, parentId});
    }

    /** A request without parameters: disconnect, start or stop delivery. */
    public IMgram buildRequest(int type, int channel, long requestId)
    {
        return request(type, channel, requestId, new Object[0]);
    }

    public IMgram buildMaySubscribe(int channel, long requestId, String subject)
    {
        return request(IMgram.MAY_SUBSCRIBE, channel, requestId, new Object[] {subject});
    }

    /** @param durableName the durable subscription's name, or null */
    public IMgram buildSubscribe(int channel, long requestId, String subject, String durableName, boolean noLocal)
    {
        return request(IMgram.SUBSCRIBE, channel, requestId, new Object[] {subject, durableName == null ? "" : durableName,
                                                                            noLocal});
    }

    public IMgram buildUnsubscribe(int channel, long requestId, long subscriptionId)
    {
        return request(IMgram.UNSUBSCRIBE, channel, requestId, new Object[] {subscriptionId});
    }

    /** A message to publish, as envelope holds it. */
    public IMgram buildMessage(int channel, long requestId, Envelope envelope)
    {
        Mgram m = new Mgram(IMgram.MESSAGE, channel);
        m.m_requestId = requestId;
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
        return m;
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

    private static Mgram answer(IMgram request, int errorId)
    {
        Mgram m = new Mgram(IMgram.RESULT, request.getChannel());
        m.m_requestId = request.getRequestId();
        m.m_errorId = errorId;
        return m;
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
