/*
 * Writes a publish acknowledgement: the control byte, a remaining length of 2, then the message id
 * as an unsigned short.
 */
package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.PubAckMessage;
import progress.message.util.server.IByteBuffer;

class PubAckEncoder extends DemuxEncoder<PubAckMessage> {

    @Override
    protected void encode(PubAckMessage msg, IByteBuffer out) {
        byte flags = MqttCodecUtils.encodeFlags(msg);
        // 4 << 4 is 0x40, with flags in the low four bits.
        final int CONTROL_BYTE = 4 << 4 | flags;
        out.writeByte(CONTROL_BYTE);
        out.merge(MqttCodecUtils.encodeRemainingLength(2));
        out.writeUnsignedShort(msg.getMessageId());
    }
}
