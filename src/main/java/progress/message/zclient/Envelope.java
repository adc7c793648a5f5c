package progress.message.zclient;

import progress.message.msg.IMgram;

/**
 * A message with its label, as published, and as delivered to a consumer
 * connection: then it also tells which delivery of the broker it is, so
 * that it can be acknowledged, and whether it is a request to reply to.
 */
public class Envelope
{
    private Message m_message;
    private Label m_label;

    // set on delivery
    private IMgram m_mgram = null;
    private Connection m_consumer = null;

    public Envelope(Message message, Label label)
    {
        m_message = message;
        m_label = label;
    }

    public Envelope(Message message)
    {
        this(message, new Label());
    }

    /**
     * The message id of m, as the selector JMSMessageID names it: "ID:", the
     * broker id and the connection and local id in hex, and the timestamp in
     * upper case hex, separated by colons.
     */
    public static String getMessageID(IMgram m)
    {
        ISidebandData sb = m.getSidebandData();
        return "ID:" + Long.toHexString(sb.getBrokerID()) + ":" + Long.toHexString(sb.getConnectionAndLocalID()) + ":"
            + Long.toHexString(sb.getTimestamp()).toUpperCase();
    }

    /**
     * The message that mgram delivers to consumer.
     */
    public Envelope(IMgram mgram, Connection consumer)
    {
        m_mgram = mgram;
        m_consumer = consumer;
        m_message = new Message();
        m_message.setSubject(mgram.getSubject());
        m_message.setBody(mgram.getBody());
        m_message.getProperties().putAll(mgram.getSidebandData().getProperties());
        m_label = new Label();
        m_label.setPersistent(mgram.isJMSPersistent());
        m_label.setGuaranteed(mgram.isGuarenteed());
        m_label.setExpirationTime(mgram.getTTE());
        m_label.setPriority(mgram.getPriority());
    }

    public Message getMessage()
    {
        return m_message;
    }

    public Label getLabel()
    {
        return m_label;
    }

    /** The mgram that delivered this message, or null if it was not delivered. */
    public IMgram getMgram()
    {
        return m_mgram;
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
        return m_mgram != null && m_mgram.isSuccessor();
    }

    /** Whether the sender waits for a reply (Session.reply). */
    public boolean isRequest()
    {
        return m_mgram != null && m_mgram.isRequest();
    }

    /** The subject a reply to this request goes to. */
    public String getReplySubject()
    {
        return m_mgram == null ? null : m_mgram.getReplySubject();
    }

    public long getSubscriptionId()
    {
        return m_mgram == null ? 0 : m_mgram.getSubscriptionId();
    }

    public long getDeliveryId()
    {
        return m_mgram == null ? 0 : m_mgram.getDeliveryId();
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
