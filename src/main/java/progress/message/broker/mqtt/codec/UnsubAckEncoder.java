package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.UnsubAckMessage;
import progress.message.util.server.IByteBuffer;

class UnsubAckEncoder extends DemuxEncoder<UnsubAckMessage> {

    @Override
    protected void encode(UnsubAckMessage message, IByteBuffer out) {
        byte flags = MqttCodecUtils.encodeFlags(message);
        final int CONTROL_BYTE = 11 << 4 | flags;
        // Type 11 goes in the high nibble. Remaining length is fixed at 2 because only the
        // acknowledged message id follows.
        out.writeByte(CONTROL_BYTE);
        // The variable header contains the Message ID for the unsubscribe 
        // message that is being acknowledged
        out.merge(MqttCodecUtils.encodeRemainingLength(2));
        out.writeUnsignedShort(message.getMessageId());
    }
}
