/*
 * Encodes a subscribe packet after checking it has at least one subscription and QoS 1. The
 * message id and each encoded topic filter with its QoS byte are built in a scratch buffer whose
 * size becomes the remaining length. A second buffer then receives the control byte, that length
 * and the scratch contents before being merged into out, and whichever buffers were created are
 * cleared in finally.
 */
package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.MqttException;
import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.broker.mqtt.proto.MqttSubscription;
import progress.message.broker.mqtt.proto.SubscribeMessage;
import progress.message.util.server.ByteBuffer;
import progress.message.util.server.IByteBuffer;

class SubscribeEncoder extends DemuxEncoder<SubscribeMessage> {

    @Override
    protected void encode(SubscribeMessage message, IByteBuffer out) {
        // Both checks run before any buffer is created, so out is left untouched on failure.
        if (message.subscriptions().isEmpty()) {
            throw new MqttException("Subscribe with empty subscriptions");
        }
        //Subscribe MUST have QoS 1 (AT_LEAST_ONCE)
        if (message.getQos() != MqttQoS.AT_LEAST_ONCE) {
            throw new MqttException("Subscribe MUST have QoS 1 (AT_LEAST_ONCE), got QoS = " + message.getQos());
        }

        IByteBuffer variableHeaderBuff = new ByteBuffer(4);
        IByteBuffer buff = null;
        try {
            variableHeaderBuff.writeUnsignedShort(message.getMessageId());

            //encode the subscriptions    (topic+qos)
            for (MqttSubscription subscription : message.subscriptions()) {
                variableHeaderBuff.merge(MqttCodecUtils.encodeString(subscription.getTopicFilter()));
                variableHeaderBuff.writeByte(subscription.getQos().value());
            }

            int variableHeaderSize = variableHeaderBuff.countUnread();

            byte flags = MqttCodecUtils.encodeFlags(message);
            final int CONTROL_BYTE = 8 << 4 | flags;
            buff = new ByteBuffer(2 + variableHeaderSize);

            buff.writeByte(CONTROL_BYTE);

            buff.merge(MqttCodecUtils.encodeRemainingLength(variableHeaderSize));
            buff.merge(variableHeaderBuff);
            out.merge(buff);
        } finally {
        	variableHeaderBuff.clear();
        	// buff is still null when an exception occurs before it is created from
        	// variableHeaderSize.
        	if (buff != null) {
        		buff.clear();
        	}
        }
        
    }
}
