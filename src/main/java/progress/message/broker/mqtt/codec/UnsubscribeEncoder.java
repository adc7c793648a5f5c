/*
 * Writes an UNSUBSCRIBE: the message id and then each topic filter as a length-prefixed string,
 * behind a control byte and that body's remaining length. An empty filter list is refused before
 * anything is written to out.
 */
package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.MqttException;
import progress.message.broker.mqtt.proto.UnsubscribeMessage;
import progress.message.util.server.ByteBuffer;
import progress.message.util.server.IByteBuffer;

class UnsubscribeEncoder extends DemuxEncoder<UnsubscribeMessage> {

    @Override
    protected void encode(UnsubscribeMessage message, IByteBuffer out) {
        if (message.topicFilters().isEmpty()) {
            throw new MqttException("Unsubscribe with empty topic filters");
        }

        IByteBuffer variableHeaderBuff = new ByteBuffer(4);
        // For example, id 5 and the single filter "a/b" make a 7 byte body, so the remaining
        // length is the one byte 0x07.
        variableHeaderBuff.writeUnsignedShort(message.getMessageId());
        for (String topicFilter : message.topicFilters()) {
            variableHeaderBuff.merge(MqttCodecUtils.encodeString(topicFilter));
        }

        // the flags hold QoS 1, so the control byte is 0xA2
        final int CONTROL_BYTE = 10 << 4 | MqttCodecUtils.encodeFlags(message);
        out.writeByte(CONTROL_BYTE);
        out.merge(MqttCodecUtils.encodeRemainingLength(variableHeaderBuff.countUnread()));
        out.merge(variableHeaderBuff);
    }
}
