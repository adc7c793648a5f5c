/*
 * Carries a CONNACK's two fields: ConnAckDecoder fills them from the two bytes after the fixed
 * header, and ConnAckEncoder writes them back in the same order.
 */
package progress.message.broker.mqtt.proto;

/**
 * CONNACK (type 2): the session present flag and the connect return code (0 accepted).
 */
public class ConnAckMessage extends MqttMessage {
    private boolean m_sessionPresent;
    private byte m_returnCode;

    public ConnAckMessage() {
        super(2);
    }

    public boolean isSessionPresent() {
        return m_sessionPresent;
    }

    public void setSessionPresent(boolean sessionPresent) {
        m_sessionPresent = sessionPresent;
    }

    public byte getReturnCode() {
        return m_returnCode;
    }

    public void setReturnCode(byte returnCode) {
        m_returnCode = returnCode;
    }
}
