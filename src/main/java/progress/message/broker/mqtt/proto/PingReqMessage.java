package progress.message.broker.mqtt.proto;

/**
 * PINGREQ (type 12): the fixed header alone.
 */
public class PingReqMessage extends MqttMessage {

    public PingReqMessage() {
        super(12);
    }
}
