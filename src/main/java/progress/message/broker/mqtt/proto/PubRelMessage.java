package progress.message.broker.mqtt.proto;

/**
 * PUBREL (type 6): only a message id. Its fixed header carries QoS 1.
 */
public class PubRelMessage extends MessageIdMessage {

    public PubRelMessage() {
        super(6);
        setQos(MqttQoS.AT_LEAST_ONCE);
    }
}
