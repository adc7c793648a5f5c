package progress.message.broker.mqtt.proto;

/**
 * PUBACK (type 4): only a message id.
 */
public class PubAckMessage extends MessageIdMessage {

    public PubAckMessage() {
        super(4);
    }
}
