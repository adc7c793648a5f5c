/*
 * Writes a ping response as two bytes, the control byte then a zero remaining length.
 */
package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.PingRespMessage;
import progress.message.util.server.IByteBuffer;

class PingRespEncoder extends DemuxEncoder<PingRespMessage> {

    @Override
    protected void encode(PingRespMessage msg, IByteBuffer out) {
        byte flags = MqttCodecUtils.encodeFlags(msg);
        // 13 << 4 gives 0xD0, with flags ORed into the low nibble.
        final int CONTROL_BYTE = 13 << 4 | flags;
        out.writeByte(CONTROL_BYTE);
        out.writeByte(0); //remaining len
    }
}
