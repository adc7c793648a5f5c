package progress.message.broker.mqtt.proto;

/**
 * A packet that carries a message id (packet identifier); null while none is set.
 */
public abstract class MessageIdMessage extends MqttMessage {
    private Integer m_messageId;

    protected MessageIdMessage(int messageType) {
        super(messageType);
    }

    public Integer getMessageId() {
        return m_messageId;
    }

    public void setMessageId(Integer messageId) {
        m_messageId = messageId;
    }
}
