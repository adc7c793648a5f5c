/*
 * Decodes packet type 11; like the PubAck, PubComp and PubRec decoders, it only chooses the
 * message class, here UnsubAckMessage.
 */
package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.MessageIdMessage;
import progress.message.broker.mqtt.proto.UnsubAckMessage;

class UnsubAckDecoder extends MessageIdDecoder {
    
    @Override
    protected MessageIdMessage createMessage() {
        return new UnsubAckMessage();
    }
}
