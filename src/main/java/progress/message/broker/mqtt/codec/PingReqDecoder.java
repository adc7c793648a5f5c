/*
 * Decodes a ping request, which has only a fixed header: once decodeCommonHeader succeeds the
 * empty message is returned, otherwise null marks it incomplete.
 */
package progress.message.broker.mqtt.codec;

import java.io.EOFException;

import progress.message.broker.mqtt.proto.PingReqMessage;
import progress.message.util.server.IByteBuffer;

class PingReqDecoder extends DemuxDecoder<PingReqMessage> {

    @Override
    PingReqMessage decode(IByteBuffer in) throws EOFException {
        PingReqMessage message = new PingReqMessage();
        if (!decodeCommonHeader(message, 0, in)) {
            return null;
        }
        return message;
    }
}
