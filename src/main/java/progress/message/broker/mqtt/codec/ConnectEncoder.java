/*
 * Builds a CONNECT from the message's fields. It derives the connect flags from the clean session
 * setting and from which of the will, user name and password are set. It writes the variable
 * header and payload into a separate buffer. It then emits the control byte and a remaining length
 * measured from that buffer, and appends the buffer itself.
 */
package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.ConnectMessage;
import progress.message.broker.mqtt.proto.MqttLastWillTestament;
import progress.message.util.server.ByteBuffer;
import progress.message.util.server.IByteBuffer;

class ConnectEncoder extends DemuxEncoder<ConnectMessage> {

    @Override
    protected void encode(ConnectMessage message, IByteBuffer out) {
        MqttLastWillTestament will = message.getLastWillTestament();
        int connectFlags = message.isCleanSession() ? 0x02 : 0;
        if (will != null) {
            // A will at QoS 1 with retain gives 0x04 | 0x08 | 0x20 = 0x2C.
            connectFlags |= 0x04 | will.getQos().value() << 3 | (will.isRetain() ? 0x20 : 0);
        }
        if (message.getPassword() != null) {
            connectFlags |= 0x40;
        }
        if (message.getUsername() != null) {
            connectFlags |= 0x80;
        }

        // The body goes into its own buffer first because its size must be known before the
        // remaining length can be written ahead of it.
        IByteBuffer variableHeaderBuff = new ByteBuffer(16);
        variableHeaderBuff.merge(MqttCodecUtils.encodeString(message.getVersion().getName()));
        variableHeaderBuff.writeByte(message.getVersion().getLevel());
        variableHeaderBuff.writeByte(connectFlags);
        variableHeaderBuff.writeUnsignedShort(message.getKeepAlive());

        // the payload: client id, will topic and message, user name, password
        variableHeaderBuff.merge(MqttCodecUtils.encodeString(message.getClientID()));
        if (will != null) {
            variableHeaderBuff.merge(MqttCodecUtils.encodeString(will.getTopic()));
            // The will message is raw bytes, not a string, so its two byte length is written
            // directly rather than through encodeString.
            variableHeaderBuff.writeUnsignedShort(will.getMessage().length);
            variableHeaderBuff.write(will.getMessage());
        }
        if (message.getUsername() != null) {
            variableHeaderBuff.merge(MqttCodecUtils.encodeString(message.getUsername()));
        }
        if (message.getPassword() != null) {
            variableHeaderBuff.merge(MqttCodecUtils.encodeString(message.getPassword()));
        }

        final int CONTROL_BYTE = 1 << 4 | MqttCodecUtils.encodeFlags(message);
        out.writeByte(CONTROL_BYTE);
        out.merge(MqttCodecUtils.encodeRemainingLength(variableHeaderBuff.countUnread()));
        out.merge(variableHeaderBuff);
    }
}
