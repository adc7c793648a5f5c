/*
 * Decodes a subscribe packet: after the common header it requires QoS 1, reads the message id,
 * then reads topic filter and QoS pairs until the bytes consumed since the id match the remaining
 * length, and rejects a packet with no pairs.
 */
package progress.message.broker.mqtt.codec;

import java.io.EOFException;

import progress.message.broker.mqtt.proto.MqttException;
import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.broker.mqtt.proto.MqttSubscription;
import progress.message.broker.mqtt.proto.SubscribeMessage;
import progress.message.util.server.IByteBuffer;

class SubscribeDecoder extends DemuxDecoder<SubscribeMessage> {

    @Override
    SubscribeMessage decode(IByteBuffer in) throws EOFException {
        SubscribeMessage message = new SubscribeMessage();
        if (!decodeCommonHeader(message, 2, in)) {
            return null;
        }

        //Subscribe MUST have QoS 1 (AT_LEAST_ONCE)
        if (message.getQos() != MqttQoS.AT_LEAST_ONCE) {
            throw new MqttException("Subscribe MUST have QoS 1 (AT_LEAST_ONCE), got QoS = " + message.getQos());
        }

        // Counting starts before the id so its two bytes count toward the remaining length;
        // remaining length 8 with a 5-byte encoded filter plus its QoS byte ends the loop after
        // one pair.
        int start = in.countRead();
        message.setMessageId(in.readUnsignedShort());
        
        int readed = in.countRead() - start;
        while (readed < message.getRemainingLength()) {
            decodeSubscription(in, message);
            readed = in.countRead() - start;
        }
        if (message.subscriptions().isEmpty()) {
            //at least one topic/QoS pair is mandatory
            throw new MqttException("Subscribe MUST have got at least one subscription topic filter/QoS");
        }

        return message;
    }

    private void decodeSubscription(IByteBuffer in, SubscribeMessage message) throws EOFException {
        String topic = MqttCodecUtils.decodeString(in);
        // Filters may contain + and # wildcards, unlike publish topic names.
        MqttTopicValidator.validate(topic, true);

        byte qosByte = in.readByte();
        // 0xFC covers the six reserved high bits; 0x05 keeps 0x04 and is rejected, while 0x01
        // passes and yields QoS 1.
        if ((qosByte & 0xFC) > 0) {
            throw new MqttException("Subscribe MUST have QoS byte with reserved buts to 0, found = " + Integer.toHexString(qosByte));
        }
        byte qos = (byte) (qosByte & 0x03);
        message.addSubscription(new MqttSubscription(MqttQoS.valueOf(qos), topic));
    }
}
