package progress.message.broker.mqtt.proto;

/**
 * MQTT quality of service levels, with the value they have on the wire. FAILURE (0x80) appears only
 * in a SUBACK, for a subscription that was refused.
 */
public enum MqttQoS {
    AT_MOST_ONCE(0),
    AT_LEAST_ONCE(1),
    EXACTLY_ONCE(2),
    FAILURE(0x80);

    private final int m_value;

    MqttQoS(int value) {
        m_value = value;
    }

    public int value() {
        return m_value;
    }

    /**
     * The level for a wire value; any other value (such as 3) is a malformed packet.
     */
    public static MqttQoS valueOf(byte value) {
        for (MqttQoS qos : values()) {
            if (qos.m_value == (value & 0xFF)) {
                return qos;
            }
        }
        throw new MqttException("Invalid QoS value = " + (value & 0xFF));
    }
}
