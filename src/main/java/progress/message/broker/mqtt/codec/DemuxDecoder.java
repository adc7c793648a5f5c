package progress.message.broker.mqtt.codec;

import java.io.EOFException;

import progress.message.broker.mqtt.proto.MqttException;
import progress.message.broker.mqtt.proto.MqttMessage;
import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.util.server.IByteBuffer;

/**
 * Decodes one packet type. MqttDecoder calls decode with the read position on the control byte;
 * decode returns null while the packet is incomplete.
 */
abstract class DemuxDecoder<T extends MqttMessage> {

    abstract T decode(IByteBuffer in) throws EOFException;

    /**
     * Reads the fixed header into message: the DUP, QoS and RETAIN flags and the remaining length.
     * False, having read nothing, if the whole packet is not in the buffer yet.
     */
    protected boolean decodeCommonHeader(MqttMessage message, IByteBuffer in) throws EOFException {
        if (!MqttCodecUtils.checkHeaderAvailability(in)) {
            return false;
        }
        byte controlByte = in.readByte();
        message.setDupFlag((controlByte & 0x08) != 0);
        message.setQos(MqttQoS.valueOf((byte) ((controlByte & 0x06) >> 1)));
        message.setRetainFlag((controlByte & 0x01) != 0);
        message.setRemainingLength(MqttCodecUtils.decodeRemainingLength(in));
        return true;
    }

    /**
     * As above, for a packet type whose flags are fixed: any other flags make a malformed packet.
     */
    protected boolean decodeCommonHeader(MqttMessage message, int expectedFlags, IByteBuffer in) throws EOFException {
        if (!MqttCodecUtils.checkHeaderAvailability(in)) {
            return false;
        }
        int flags = in.buffer()[in.countRead()] & 0x0F;
        if (flags != expectedFlags) {
            throw new MqttException("Invalid flags " + flags + " for message type = " + message.getMessageType());
        }
        return decodeCommonHeader(message, in);
    }
}
