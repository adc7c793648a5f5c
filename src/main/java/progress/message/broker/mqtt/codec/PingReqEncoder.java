/*
 * Writes a ping request as two bytes, the control byte and a zero remaining length.
 */
package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.PingReqMessage;
import progress.message.util.server.IByteBuffer;

class PingReqEncoder extends DemuxEncoder<PingReqMessage> {

    @Override
    protected void encode(PingReqMessage msg, IByteBuffer out) {
        byte flags = MqttCodecUtils.encodeFlags(msg);
        // 12 << 4 is 0xC0; flags fill the low four bits.
        final int CONTROL_BYTE = 12 << 4 | flags;
        out.writeByte(CONTROL_BYTE);
        out.writeByte(0); //remaining len
    }
}
