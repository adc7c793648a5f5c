package progress.message.broker.mqtt.proto;

/**
 * A malformed or invalid MQTT packet, or a failure while handling one. Unchecked, like the E*
 * exception family, so codec and session code raise it without declaring it; the connection's read
 * loop catches it and drops the connection.
 */
public class MqttException extends RuntimeException {

    public MqttException(String message) {
        super(message);
    }

    /**
     * Wraps the cause, e.g. an EOFException from a truncated packet or a JMSException.
     */
    public MqttException(Throwable cause) {
        super(cause);
    }
}
