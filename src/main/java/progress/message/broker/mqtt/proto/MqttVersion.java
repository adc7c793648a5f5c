package progress.message.broker.mqtt.proto;

/**
 * The MQTT protocol versions the broker accepts, by the protocol name and level a CONNECT carries.
 */
public enum MqttVersion {
    MQTT_3_1_1("MQTT", 4, "3.1.1");

    private final String m_name;
    private final int m_level;
    private final String m_version;

    MqttVersion(String name, int level, String version) {
        m_name = name;
        m_level = level;
        m_version = version;
    }

    /** The protocol name, e.g. "MQTT". */
    public String getName() {
        return m_name;
    }

    /** The protocol level byte, e.g. 4. */
    public int getLevel() {
        return m_level;
    }

    /** The version as people write it, e.g. "3.1.1". */
    public String getVersion() {
        return m_version;
    }

    /**
     * The version with this protocol name and level, or null if there is none.
     */
    public static MqttVersion find(String name, int level) {
        for (MqttVersion version : values()) {
            if (version.m_name.equals(name) && version.m_level == level) {
                return version;
            }
        }
        return null;
    }
}
