/*
 * Decodes a subscribe acknowledgement, a message id followed by one granted QoS byte per
 * subscription, returning null whenever the bytes so far are not enough.
 */
package progress.message.broker.mqtt.codec;

import java.io.EOFException;

import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.broker.mqtt.proto.SubAckMessage;
import progress.message.util.server.IByteBuffer;

class SubAckDecoder extends DemuxDecoder<SubAckMessage> {

    @Override
    SubAckMessage decode(IByteBuffer in) throws EOFException {
        SubAckMessage message = new SubAckMessage();
        if (!decodeCommonHeader(message, 0, in)) {
            return null;
        }

        int remainingLength = message.getRemainingLength();
        message.setMessageId(in.readUnsignedShort());
        // What is left is the QoS list, checked against the unread bytes before the loop; a
        // remaining length of 5 leaves 3 QoS bytes.
        remainingLength -= 2;
        //read granted Qos (one byte for each)
        if (in.countUnread() < remainingLength) {
            //not enough bytes to read, the message is incomplete
            return null;
        }
        for (int i = 0; i < remainingLength; i++) {
            byte qos = in.readByte();
            message.addGrantedQos(MqttQoS.valueOf(qos));
        }
        return message;
    }
}
