/*
 * Decodes a ping response that carries only a fixed header; a false result from decodeCommonHeader
 * returns null so MqttDecoder can rewind and wait for more bytes.
 */
package progress.message.broker.mqtt.codec;

import java.io.EOFException;

import progress.message.broker.mqtt.proto.PingRespMessage;
import progress.message.util.server.IByteBuffer;

class PingRespDecoder extends DemuxDecoder<PingRespMessage> {

    @Override
    PingRespMessage decode(IByteBuffer in) throws EOFException {
        PingRespMessage message = new PingRespMessage();

        if (!decodeCommonHeader(message, 0, in)) {
            return null;
        }

        return message;
    }
}
