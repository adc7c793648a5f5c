/*
 * Writes a publish-received packet: the control byte, a remaining length of 2, and the message id
 * as an unsigned short.
 */
package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.PubRecMessage;
import progress.message.util.server.IByteBuffer;

class PubRecEncoder extends DemuxEncoder<PubRecMessage> {

    @Override
    protected void encode(PubRecMessage msg, IByteBuffer out) {
        byte flags = MqttCodecUtils.encodeFlags(msg);
        // 5 << 4 is 0x50; flags from encodeFlags occupy the low four bits.
        final int CONTROL_BYTE = 5 << 4 | flags;
        out.writeByte(CONTROL_BYTE);
        //add the variable header, that is only the message id
        out.merge(MqttCodecUtils.encodeRemainingLength(2));
        out.writeUnsignedShort(msg.getMessageId());
    }
}
