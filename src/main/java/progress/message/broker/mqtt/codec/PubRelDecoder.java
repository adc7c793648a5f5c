/*
 * Decodes a publish-release packet: after the common header, whose call here passes 2 where the
 * ping decoders pass 0, it reads the two-byte message id.
 */
package progress.message.broker.mqtt.codec;

import java.io.EOFException;

import progress.message.broker.mqtt.proto.PubRelMessage;
import progress.message.util.server.IByteBuffer;

class PubRelDecoder extends DemuxDecoder<PubRelMessage> {

    @Override
    PubRelMessage decode(IByteBuffer in) throws EOFException {
        PubRelMessage message = new PubRelMessage();
        // Null means the header is incomplete; MqttDecoder then rewinds to its mark.
        if (!decodeCommonHeader(message, 2, in)) {
            return null;
        }

        //read message id
        message.setMessageId(in.readUnsignedShort());
        return message;
    }
}
