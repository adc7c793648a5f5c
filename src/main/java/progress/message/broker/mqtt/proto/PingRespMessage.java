package progress.message.broker.mqtt.proto;

/**
 * PINGRESP (type 13): the fixed header alone.
 */
public class PingRespMessage extends MqttMessage {

    public PingRespMessage() {
        super(13);
    }
}
