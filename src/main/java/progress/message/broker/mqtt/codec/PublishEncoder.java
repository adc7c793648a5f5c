/*
 * Encodes a publish packet in two passes: topic, optional message id and payload go into a scratch
 * buffer first, because the remaining length written right after the control byte must equal that
 * buffer's size. The packet is then assembled in a second buffer and merged into out, and the
 * scratch buffer is cleared in finally even when an exception is thrown.
 */
package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.MqttException;
import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.broker.mqtt.proto.PublishMessage;
import progress.message.util.server.ByteBuffer;
import progress.message.util.server.IByteBuffer;

class PublishEncoder extends DemuxEncoder<PublishMessage> {

    @Override
    protected void encode(PublishMessage message, IByteBuffer out) {
    	
        // Checked before anything touches out, so a rejected message leaves it unchanged.
        if (message.getTopic() == null || message.getTopic().getName() == null || message.getTopic().getName().isEmpty()) {
            throw new MqttException("Publish with empty topic name");
        }
        
        IByteBuffer variableHeaderBuff = new ByteBuffer(2);
        try {
            variableHeaderBuff.merge(MqttCodecUtils.encodeString(message.getTopic().getName()));
            
            // QoS 0 publishes carry no message id.
            if (message.getQos() == MqttQoS.AT_LEAST_ONCE || message.getQos() == MqttQoS.EXACTLY_ONCE) {
                if (message.getMessageId() == null) {
                    throw new MqttException("Publish with QoS > 0 and no ID set");
                }
                variableHeaderBuff.writeUnsignedShort(message.getMessageId());
            }
            
            variableHeaderBuff.write(message.getPayload());
            
            // This count is the remaining length; a 5-byte encoded topic, a 2-byte id and a
            // 10-byte payload give 17.
            int variableHeaderSize = variableHeaderBuff.countUnread();
            byte flags = MqttCodecUtils.encodeFlags(message);
            final int CONTROL_BYTE = 3 << 4 | flags;
            IByteBuffer buff = new ByteBuffer(2 + variableHeaderSize);

            buff.writeByte(CONTROL_BYTE);
            buff.merge(MqttCodecUtils.encodeRemainingLength(variableHeaderSize));                
            buff.merge(variableHeaderBuff);
            out.merge(buff);
            
        } finally {
            variableHeaderBuff.clear();
        }
        
    }
}
