/*
 * Writes a CONNACK as four bytes: control byte 0x20 plus the message flags, a remaining length of
 * 2, then the session present and return code bytes.
 */
package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.ConnAckMessage;
import progress.message.util.server.IByteBuffer;

class ConnAckEncoder extends DemuxEncoder<ConnAckMessage> {

    @Override
    protected void encode(ConnAckMessage message, IByteBuffer out) {
        final int CONTROL_BYTE = 2 << 4 | MqttCodecUtils.encodeFlags(message);
        out.writeByte(CONTROL_BYTE);
        out.merge(MqttCodecUtils.encodeRemainingLength(2));
        out.writeByte(message.isSessionPresent() ? 0x01 : 0);
        out.writeByte(message.getReturnCode());
    }
}
