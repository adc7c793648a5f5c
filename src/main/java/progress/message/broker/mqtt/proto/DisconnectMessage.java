package progress.message.broker.mqtt.proto;

/**
 * DISCONNECT (type 14): the fixed header alone.
 */
public class DisconnectMessage extends MqttMessage {

    public DisconnectMessage() {
        super(14);
    }
}
