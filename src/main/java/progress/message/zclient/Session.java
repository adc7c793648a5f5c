package progress.message.zclient;

import progress.message.client.EGeneralException;

/**
 * A connection's session: it publishes, subscribes and acknowledges through
 * the connection's broker.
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
        return m_connection.getBroker().isSubscribeAllowed(m_connection.getClientId(), subject);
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
        Label label = envelope.getLabel();
        label.setGuaranteed(guaranteed);
        if (timeToLive > 0)
            label.setExpirationTime(System.currentTimeMillis() + timeToLive);
        try
        {
            m_connection.getBroker().publish(m_connection.getClientId(), envelope);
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

    /**
     * Acknowledges a delivered message, so that the broker does not deliver
     * it again. Any session of the client may acknowledge it.
     */
    public void acknowledge(Envelope envelope)
    {
        m_connection.getBroker().acknowledge(envelope.getSubscriptionId(), envelope.getDeliveryId());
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
        long id = m_connection.getBroker().subscribe(m_connection.getClientId(), subject.getSubjectString(),
                                                     durable ? m_connection.getApplicationId() : null, noLocal);
        return new Subscription(id);
    }

    /**
     * Ends subscription; a durable subscription is deleted with what waits
     * for it.
     */
    public void unsubscribe(Subscription subscription)
    {
        m_connection.getBroker().unsubscribe(subscription.getId());
    }
}
