package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;

/**
 * A connection's session: it publishes, subscribes, acknowledges, requests
 * and replies through the connection's broker.
 */
public class Session
{
    private Connection m_connection;

    Session(Connection connection)
    {
        m_connection = connection;
    }

    /**
     * Whether the connection's user may subscribe to subject.
     */
    public boolean isSubscribeAllowed(String subject)
    {
        IMgram m = MgramFactory.getMgramFactory().buildMaySubscribe(m_connection.getChannel(), m_connection.newRequestId(), subject);
        return Connection.result(m_connection.request(m, 0)) != 0;
    }

    /**
     * Publishes envelope. The listener, if any, hears once the broker has
     * taken the message.
     *
     * @param timeToLive milliseconds after which the message is not
     *        delivered; 0 for never
     * @param guaranteed whether the message is to be delivered reliably
     */
    public void publishMs(Envelope envelope, int timeToLive, boolean guaranteed, IJobCompletionListener listener)
    {
        setLabel(envelope, timeToLive, guaranteed);
        try
        {
            m_connection.request(MgramFactory.getMgramFactory().buildMessage(m_connection.getChannel(), m_connection.newRequestId(), envelope), 0);
        }
        catch (EGeneralException e)
        {
            if (listener == null)
                throw e;
            listener.jobFailed(e);
            return;
        }
        if (listener != null)
            listener.jobCompleted();
    }

    private static void setLabel(Envelope envelope, int timeToLive, boolean guaranteed)
    {
        Label label = envelope.getLabel();
        label.setGuaranteed(guaranteed);
        if (timeToLive > 0)
            label.setExpirationTime(System.currentTimeMillis() + timeToLive);
    }

    /**
     * Publishes envelope as a request and waits for the reply that a
     * handler of its subject sends with reply.
     *
     * @param timeout milliseconds; 0 waits until the reply comes
     * @return the reply
     * @exception EGeneralException if no reply came in time
     */
    public Message request(Envelope envelope, int timeout)
    {
        setLabel(envelope, 0, false);
        IMgram m = MgramFactory.getMgramFactory().buildRequestMessage(m_connection.getChannel(), m_connection.newRequestId(),
                                                                     envelope, m_connection.getDirectedSubject());
        return new Envelope(m_connection.request(m, timeout), m_connection).getMessage();
    }

    public Message request(Envelope envelope)
    {
        return request(envelope, 0);
    }

    /**
     * Sends reply to the client that sent request.
     */
    public void reply(Envelope reply, Envelope request)
    {
        m_connection.send(MgramFactory.getMgramFactory().buildReplyMessage(m_connection.getChannel(), reply, request));
    }

    public void reply(Message reply, Envelope request)
    {
        reply(new Envelope(reply, new Label()), request);
    }

    /**
     * Acknowledges a delivered message, so that the broker does not deliver
     * it again. Any session of the client may acknowledge it.
     */
    public void acknowledge(Envelope envelope)
    {
        if (envelope.getSubscriptionId() != 0)
            m_connection.send(MgramFactory.getMgramFactory().buildAck(m_connection.getChannel(), envelope.getSubscriptionId(),
                                                                      envelope.getDeliveryId()));
    }

    /**
     * Subscribes this session's connection to subject. A durable
     * subscription, named by the connection's application id, outlives the
     * connection: what is published while none is connected to it waits for
     * the next connection under that name.
     *
     * @param selector must be null: this broker does not filter these
     *        subscriptions by selector
     */
    public Subscription submitJMSSubscription(ISubject subject, Label label, String selector, boolean noLocal,
                                              boolean shared, int priority, boolean durable)
    {
        if (selector != null)
            throw new EGeneralException(-1, "Message selectors are not supported on topic subscriptions");
        IMgram m = MgramFactory.getMgramFactory().buildSubscribe(m_connection.getChannel(), m_connection.newRequestId(),
            subject.getSubjectString(), durable ? m_connection.getApplicationId() : null, noLocal);
        return new Subscription(Connection.result(m_connection.request(m, 0)));
    }

    /**
     * Ends subscription; a durable subscription is deleted with what waits
     * for it.
     */
    public void unsubscribe(Subscription subscription)
    {
        m_connection.request(MgramFactory.getMgramFactory().buildUnsubscribe(m_connection.getChannel(), m_connection.newRequestId(),
                                                                             subscription.getId()), 0);
    }
}
