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
    private int m_temporaryQueues = 0;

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

    public void publish(Envelope envelope, int timeToLive, boolean guaranteed)
    {
        publishMs(envelope, timeToLive, guaranteed, null);
    }

    public void publish(Message message, int timeToLive, boolean guaranteed)
    {
        publishMs(new Envelope(message), timeToLive, guaranteed, null);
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
     * it again; a message from a queue leaves the queue. Any session of the
     * client may acknowledge it.
     */
    public void acknowledge(Envelope envelope)
    {
        MgramFactory factory = MgramFactory.getMgramFactory();
        if (envelope.getSubscriptionId() == IMgram.QUEUE_SUBSCRIPTION)
            m_connection.send(factory.buildQueueAck(m_connection.getChannel(), envelope.getDeliveryId()));
        else if (envelope.getSubscriptionId() != 0)
            m_connection.send(factory.buildAck(m_connection.getChannel(), envelope.getSubscriptionId(), envelope.getDeliveryId()));
    }

    /**
     * Creates a temporary queue, which ends when this connection does.
     *
     * @return its name
     */
    public String createTemporaryQueue()
    {
        String name = "$TMPQ$" + m_connection.getClientId() + "$" + ++m_temporaryQueues;
        m_connection.request(MgramFactory.getMgramFactory().buildCreateTemporaryQueue(m_connection.getChannel(),
                                                                                      m_connection.newRequestId(), name), 0);
        return name;
    }

    /**
     * Opens this connection's receiver on the queue queueName: it gets the
     * messages that its requests (getQueueMessages) ask for and its selector,
     * if any, selects; each leaves the queue when it is acknowledged, and
     * one not acknowledged when the receiver closes goes back to the queue.
     * The broker's notices of the queue (QueueUtil.getQueueClientSubject)
     * come to the connection from then on.
     */
    public void openQueueReceiver(String queueName, String selector)
    {
        openReceiver(queueName, selector, false);
    }

    /**
     * Opens this connection's browser on the queue queueName: it gets copies
     * of the messages the queue holds, as its requests ask.
     */
    public void openQueueBrowser(String queueName, String selector)
    {
        openReceiver(queueName, selector, true);
    }

    private void openReceiver(String queueName, String selector, boolean browser)
    {
        m_connection.request(MgramFactory.getMgramFactory().buildOpenReceiver(m_connection.getChannel(), m_connection.newRequestId(),
                                                                              queueName, selector, browser), 0);
    }

    public void closeQueueReceiver(String queueName)
    {
        closeReceiver(queueName, false);
    }

    public void closeQueueBrowser(String queueName)
    {
        closeReceiver(queueName, true);
    }

    private void closeReceiver(String queueName, boolean browser)
    {
        m_connection.request(MgramFactory.getMgramFactory().buildCloseReceiver(m_connection.getChannel(), m_connection.newRequestId(),
                                                                               queueName, browser), 0);
    }

    /**
     * Asks the queue queueName for messages: type 1, up to count for the
     * receiver, as they come; 2, one for the receiver if the queue holds one
     * now, after the notice queueEmpty or queueNotEmpty; 3, the next count
     * for the browser, then the notice endOfBrowse if the queue ran out.
     */
    public void getQueueMessages(String queueName, short type, int count)
    {
        m_connection.request(MgramFactory.getMgramFactory().buildGet(m_connection.getChannel(), m_connection.newRequestId(),
                                                                     queueName, type, count), 0);
    }

    /**
     * Subscribes this session's connection to subject, until the expiration
     * time of label, if it has one. A durable
     * subscription, named by the connection's application id, outlives the
     * connection: what is published while none is connected to it waits for
     * the next connection under that name.
     *
     * @param selector selects the messages it takes, as a queue receiver's
     *        does, or null for all
     * @exception EGeneralException if the selector is malformed
     */
    public Subscription submitJMSSubscription(ISubject subject, Label label, String selector, boolean noLocal,
                                              boolean shared, int priority, boolean durable)
    {
        IMgram m = MgramFactory.getMgramFactory().buildSubscribe(m_connection.getChannel(), m_connection.newRequestId(),
            subject.getSubjectString(), durable ? m_connection.getApplicationId() : null, noLocal, label.getExpirationTime(), selector);
        return new Subscription(Connection.result(m_connection.request(m, 0)));
    }

    /** Subscribes this connection to subject, with label, as submitJMSSubscription does. */
    public Subscription submitSubscription(String subject, Label label)
    {
        return submitJMSSubscription(new Subject(subject), label, null, false, false, 4, false);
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
