package progress.message.broker.mqtt.proto;

/**
 * An MQTT control packet. It holds the fixed header: the packet type (1 CONNECT to 14 DISCONNECT),
 * the DUP, QoS and RETAIN flags, and the remaining length read by the decoder.
 */
public abstract class MqttMessage {
    private final byte m_messageType;
    private boolean m_dupFlag;
    private MqttQoS m_qos = MqttQoS.AT_MOST_ONCE;
    private boolean m_retainFlag;
    private int m_remainingLength;

    protected MqttMessage(int messageType) {
        m_messageType = (byte) messageType;
    }

    public byte getMessageType() {
        return m_messageType;
    }

    public boolean isDupFlag() {
        return m_dupFlag;
    }

    public void setDupFlag(boolean dupFlag) {
        m_dupFlag = dupFlag;
    }

    public MqttQoS getQos() {
        return m_qos;
    }

    public void setQos(MqttQoS qos) {
        m_qos = qos;
    }

    public boolean isRetainFlag() {
        return m_retainFlag;
    }

    public void setRetainFlag(boolean retainFlag) {
        m_retainFlag = retainFlag;
    }

    /**
     * The length of the variable header and payload, as the fixed header gave it; 0 for a message
     * that was not decoded.
     */
    public int getRemainingLength() {
        return m_remainingLength;
    }

    public void setRemainingLength(int remainingLength) {
        m_remainingLength = remainingLength;
    }
}
