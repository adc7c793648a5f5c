/*
 * Writes a DISCONNECT as two bytes: control byte 0xE0 plus the message flags, then a remaining
 * length of 0, since nothing else follows.
 */
package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.DisconnectMessage;
import progress.message.util.server.IByteBuffer;

class DisconnectEncoder extends DemuxEncoder<DisconnectMessage> {

    @Override
    protected void encode(DisconnectMessage msg, IByteBuffer out) {
        final int CONTROL_BYTE = 14 << 4 | MqttCodecUtils.encodeFlags(msg);
        out.writeByte(CONTROL_BYTE);
        out.writeByte(0); //remaining len
    }
}
