package progress.message.broker.mqtt.proto;

/**
 * One topic filter of a SUBSCRIBE with the QoS requested for it.
 */
public class MqttSubscription {
    private final MqttQoS m_qos;
    private final String m_topicFilter;

    public MqttSubscription(MqttQoS qos, String topicFilter) {
        m_qos = qos;
        m_topicFilter = topicFilter;
    }

    public MqttQoS getQos() {
        return m_qos;
    }

    public String getTopicFilter() {
        return m_topicFilter;
    }
}
