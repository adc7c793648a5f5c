/*
 * Writes a subscribe acknowledgement into a local buffer, then merges it into out and clears the
 * local buffer in finally.
 */
package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.MqttException;
import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.broker.mqtt.proto.SubAckMessage;
import progress.message.util.server.ByteBuffer;
import progress.message.util.server.IByteBuffer;

class SubAckEncoder extends DemuxEncoder<SubAckMessage> {

    @Override
    protected void encode(SubAckMessage message, IByteBuffer out) {
        // An empty granted list is rejected before out is touched.
        if (message.grantedQos().isEmpty()) {
            throw new MqttException("SubAck with empty granted QoS");
        }
        
        // Two bytes of message id plus one byte per granted QoS; three QoS values give 5.
        int variableHeaderSize = 2 + message.grantedQos().size();
        
        // The 6 added here leaves room for the control byte and the remaining length ahead of the
        // variable part.
        IByteBuffer buff = new ByteBuffer(6 + variableHeaderSize);
        try {
            byte flags = MqttCodecUtils.encodeFlags(message);
            final int CONTROL_BYTE = 9 << 4 | flags;

            buff.writeByte(CONTROL_BYTE);
            buff.merge(MqttCodecUtils.encodeRemainingLength(variableHeaderSize));
            
            //add the variable part
            buff.writeUnsignedShort(message.getMessageId());

            //add the granted QoSs
            for (MqttQoS qos : message.grantedQos()) {
                buff.writeByte(qos.value());
            }
            out.merge(buff);
            
        } finally {
            buff.clear();
        }
    }
}
