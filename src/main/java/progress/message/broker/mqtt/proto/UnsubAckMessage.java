package progress.message.broker.mqtt.proto;

/**
 * UNSUBACK (type 11): only a message id.
 */
public class UnsubAckMessage extends MessageIdMessage {

    public UnsubAckMessage() {
        super(11);
    }
}
