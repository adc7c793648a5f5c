/*
 * Writes a publish-complete packet: the control byte, a remaining length of 2, and the message id
 * as an unsigned short.
 */
package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.PubCompMessage;
import progress.message.util.server.IByteBuffer;

class PubCompEncoder extends DemuxEncoder<PubCompMessage> {

    @Override
    protected void encode(PubCompMessage msg, IByteBuffer out) {
        byte flags = MqttCodecUtils.encodeFlags(msg);
        // 7 << 4 is 0x70; flags from encodeFlags occupy the low four bits.
        final int CONTROL_BYTE = 7 << 4 | flags;
        out.writeByte(CONTROL_BYTE);
        //add the variable header, that is only the message id
        out.merge(MqttCodecUtils.encodeRemainingLength(2));
        out.writeUnsignedShort(msg.getMessageId());
    }
}
