package progress.message.broker.mqtt.codec;

import java.io.EOFException;

import progress.message.broker.mqtt.proto.MessageIdMessage;
import progress.message.util.server.IByteBuffer;

/**
 * Decodes the packets that hold only a message id and no flags (PUBACK, PUBREC, PUBCOMP,
 * UNSUBACK); subclasses pick the message class.
 */
abstract class MessageIdDecoder extends DemuxDecoder<MessageIdMessage> {

    protected abstract MessageIdMessage createMessage();

    @Override
    MessageIdMessage decode(IByteBuffer in) throws EOFException {
        MessageIdMessage message = createMessage();
        if (!decodeCommonHeader(message, 0, in)) {
            return null;
        }
        message.setMessageId(in.readUnsignedShort());
        return message;
    }
}
