package progress.message.broker.mqtt.proto;

/**
 * The will of a CONNECT: the message published for the client when its connection ends without a
 * DISCONNECT.
 */
public class MqttLastWillTestament {
    private final String m_topic;
    private final byte[] m_message;
    private final MqttQoS m_qos;
    private final boolean m_retain;

    public MqttLastWillTestament(String topic, byte[] message, MqttQoS qos, boolean retain) {
        m_topic = topic;
        m_message = message;
        m_qos = qos;
        m_retain = retain;
    }

    public String getTopic() {
        return m_topic;
    }

    public byte[] getMessage() {
        return m_message;
    }

    public MqttQoS getQos() {
        return m_qos;
    }

    public boolean isRetain() {
        return m_retain;
    }

    /**
     * The will as a PUBLISH, with no message id.
     */
    public PublishMessage createMessage() {
        PublishMessage message = new PublishMessage();
        message.setTopic(new MqttTopic(m_topic));
        message.setPayload(m_message);
        message.setQos(m_qos);
        message.setRetainFlag(m_retain);
        return message;
    }
}
