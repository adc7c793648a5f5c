package progress.message.broker.mqtt.proto;

/**
 * PUBCOMP (type 7): only a message id.
 */
public class PubCompMessage extends MessageIdMessage {

    public PubCompMessage() {
        super(7);
    }
}
