package progress.message.broker.mqtt.proto;

/**
 * The topic name of a PUBLISH.
 */
public class MqttTopic {
    private final String m_name;

    public MqttTopic(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }
}
