package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.MqttMessage;
import progress.message.util.server.IByteBuffer;

/**
 * Encodes one packet type, appending the whole packet to out.
 */
abstract class DemuxEncoder<T extends MqttMessage> {

    protected abstract void encode(T message, IByteBuffer out);
}
