/*
 * Decodes a CONNACK, whose fixed header flags must be zero, into its session present flag and
 * return code, or returns null while the packet is still incomplete.
 */
package progress.message.broker.mqtt.codec;

import java.io.EOFException;

import progress.message.broker.mqtt.proto.ConnAckMessage;
import progress.message.util.server.IByteBuffer;

class ConnAckDecoder extends DemuxDecoder<ConnAckMessage> {

    @Override
    ConnAckMessage decode(IByteBuffer in) throws EOFException {
        ConnAckMessage message = new ConnAckMessage();
        if (!decodeCommonHeader(message, 0, in)) {
            return null;
        }
        // bit 0 of the acknowledge flags is the session present flag
        message.setSessionPresent((in.readByte() & 0x01) != 0);
        // The second byte after the header is the return code, 0 when accepted.
        message.setReturnCode(in.readByte());
        return message;
    }
}
