/*
 * Decodes an UNSUBSCRIBE, whose flags must be 2 (the QoS 1 bits), into its message id and one or
 * more validated topic filters.
 */
package progress.message.broker.mqtt.codec;

import java.io.EOFException;

import progress.message.broker.mqtt.proto.MqttException;
import progress.message.broker.mqtt.proto.UnsubscribeMessage;
import progress.message.util.server.IByteBuffer;

class UnsubscribeDecoder extends DemuxDecoder<UnsubscribeMessage> {

    @Override
    UnsubscribeMessage decode(IByteBuffer in) throws EOFException {
        UnsubscribeMessage message = new UnsubscribeMessage();
        if (!decodeCommonHeader(message, 2, in)) {
            return null;
        }

        // The topic filters follow the message id up to the end of the remaining length.
        int start = in.countRead();
        message.setMessageId(in.readUnsignedShort());
        // With a remaining length of 7, the 2 byte id plus filter "a/b" (2 + 3 bytes) end the loop
        // after one filter.
        while (in.countRead() - start < message.getRemainingLength()) {
            String topicFilter = MqttCodecUtils.decodeString(in);
            MqttTopicValidator.validate(topicFilter, true);
            message.addTopicFilter(topicFilter);
        }
        if (message.topicFilters().isEmpty()) {
            throw new MqttException("Unsubscribe MUST have got at least one topic filter");
        }
        return message;
    }
}
