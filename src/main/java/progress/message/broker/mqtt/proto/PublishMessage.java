package progress.message.broker.mqtt.proto;

/**
 * PUBLISH (type 3). The message id is set only for QoS 1 and 2.
 */
public class PublishMessage extends MessageIdMessage {
    private MqttTopic m_topic;
    private byte[] m_payload = new byte[0];

    public PublishMessage() {
        super(3);
    }

    public MqttTopic getTopic() {
        return m_topic;
    }

    public void setTopic(MqttTopic topic) {
        m_topic = topic;
    }

    public byte[] getPayload() {
        return m_payload;
    }

    public void setPayload(byte[] payload) {
        m_payload = payload;
    }
}
