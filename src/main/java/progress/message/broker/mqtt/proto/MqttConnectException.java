package progress.message.broker.mqtt.proto;

/**
 * A refused CONNECT. It carries the CONNACK return code to answer with (1 unacceptable protocol
 * version, 2 identifier rejected, 3 server unavailable, 4 bad user name or password, 5 not
 * authorized). It is no IOException, so it passes the connect handler's I/O catch and reaches the
 * read loop, which sends the CONNACK with this code.
 */
public class MqttConnectException extends MqttException {
    private final byte m_returnCode;

    public MqttConnectException(String message, byte returnCode) {
        super(message);
        m_returnCode = returnCode;
    }

    public byte getReturnCode() {
        return m_returnCode;
    }
}
