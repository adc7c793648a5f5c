package progress.message.zclient;

/**
 * A message with its label, as published, and as delivered to a consumer
 * connection: then it also tells which delivery of the broker it is, so
 * that it can be acknowledged.
 */
public class Envelope
{
    private Message m_message;
    private Label m_label;

    // set on delivery
    private Connection m_consumer = null;
    private long m_subscriptionId;
    private long m_deliveryId;
    private boolean m_successor = false;

    public Envelope(Message message, Label label)
    {
        m_message = message;
        m_label = label;
    }

    /**
     * A delivery of message to consumer; successor tells that it was
     * delivered before and not acknowledged.
     */
    public Envelope(Envelope published, Connection consumer, long subscriptionId, long deliveryId, boolean successor)
    {
        this(published.m_message, published.m_label);
        m_consumer = consumer;
        m_subscriptionId = subscriptionId;
        m_deliveryId = deliveryId;
        m_successor = successor;
    }

    public Message getMessage()
    {
        return m_message;
    }

    public Label getLabel()
    {
        return m_label;
    }

    /** No effect here: a publish returns once the broker has taken it. */
    public void setAsyncDelivery(boolean async)
    {
    }

    public boolean isGuaranteed()
    {
        return m_label.isGuaranteed();
    }

    /**
     * Whether this is a repeated delivery of a message that was delivered
     * before and not acknowledged.
     */
    public boolean isSuccessor()
    {
        return m_successor;
    }

    public long getSubscriptionId()
    {
        return m_subscriptionId;
    }

    public long getDeliveryId()
    {
        return m_deliveryId;
    }

    /**
     * The handler is done with this delivery; with acknowledge set, a
     * consumer that acknowledges automatically acknowledges it now.
     */
    public void handlerDone(boolean acknowledge)
    {
        if (acknowledge && m_consumer != null && m_consumer.isAutoAcknowledge())
            m_consumer.getDefaultSession().acknowledge(this);
    }
}
