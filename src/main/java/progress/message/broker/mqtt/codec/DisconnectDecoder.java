package progress.message.broker.mqtt.codec;

import java.io.EOFException;

import progress.message.broker.mqtt.proto.DisconnectMessage;
import progress.message.util.server.IByteBuffer;

/**
 * A disconnect has no variable header or payload, so the fixed header is the whole message.
 */
class DisconnectDecoder extends DemuxDecoder<DisconnectMessage> {

    @Override
    DisconnectMessage decode(IByteBuffer in) throws EOFException {
        DisconnectMessage message = new DisconnectMessage();
        if (!decodeCommonHeader(message, 0, in)) {
            return null;
        }
        return message;
    }
}
