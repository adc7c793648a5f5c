/*
 * Decodes packet type 5; like the PubAck, PubComp and UnsubAck decoders, it only chooses the
 * message class, here PubRecMessage.
 */
package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.MessageIdMessage;
import progress.message.broker.mqtt.proto.PubRecMessage;

class PubRecDecoder extends MessageIdDecoder {
    
    @Override
    protected MessageIdMessage createMessage() {
        return new PubRecMessage();
    }
}
