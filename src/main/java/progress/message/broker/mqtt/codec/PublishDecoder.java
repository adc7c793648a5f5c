package progress.message.broker.mqtt.codec;

import java.io.EOFException;

import progress.message.broker.mqtt.proto.MqttException;
import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.broker.mqtt.proto.MqttTopic;
import progress.message.broker.mqtt.proto.PublishMessage;
import progress.message.util.server.IByteBuffer;

class PublishDecoder extends DemuxDecoder<PublishMessage> {

    @Override
    PublishMessage decode(IByteBuffer in) throws EOFException {
    	// Taken before the fixed header so the payload size can subtract everything read since.
    	int startPos = in.countRead();
        PublishMessage message = new PublishMessage();

        if (!decodeCommonHeader(message, in)) {
            return null;
        }

        int remainingLength = message.getRemainingLength();
        String topic = MqttCodecUtils.decodeString(in);
        if (topic == null) {
            //not enough bytes to read
            return null;
        }

        // a topic name, so no wildcards
        MqttTopicValidator.validate(topic, false);
        message.setTopic(new MqttTopic(topic));

        // Only QoS 1 and 2 carry a message id; QoS 0 goes straight to the payload.
        if (message.getQos() == MqttQoS.AT_LEAST_ONCE || message.getQos() == MqttQoS.EXACTLY_ONCE) {
            message.setMessageId(in.readUnsignedShort());
        }

        //a payload remains
        int stopPos = in.countRead();
        // the remaining length minus the bytes read after the fixed header (type byte and length bytes)
        int payloadSize = remainingLength - (stopPos - startPos - 2) + (MqttCodecUtils.numBytesToEncode(remainingLength) - 1);
        
        // E.g. remaining length 200 in two length bytes, topic "a/b" (5 bytes) and a message id
        // gives 10 bytes read, so payload = 200 - 8 + 1 = 193. A negative size means the header
        // claimed too little.
        if (payloadSize < 0) {
            throw new MqttException("Invalid remaining length for publish message = " + remainingLength);
        }
        if(in.countUnread() < payloadSize) {
            //not enough bytes to read, the message is incomplete
    	    return null;
        }
        //read the payload
        byte[] messagePayload = new byte[payloadSize];
        in.read(messagePayload);
        message.setPayload(messagePayload); 
        return message;
    }
}
