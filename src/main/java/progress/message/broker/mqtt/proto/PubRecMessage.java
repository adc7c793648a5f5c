package progress.message.broker.mqtt.proto;

/**
 * PUBREC (type 5): only a message id.
 */
public class PubRecMessage extends MessageIdMessage {

    public PubRecMessage() {
        super(5);
    }
}
