package progress.message.broker.mqtt.codec;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;

import progress.message.broker.mqtt.proto.MqttException;
import progress.message.broker.mqtt.proto.MqttMessage;
import progress.message.util.server.ByteBuffer;
import progress.message.util.server.IByteBuffer;

/**
 * Helpers shared by the MQTT encoders and decoders: the fixed header, the remaining length and
 * length-prefixed UTF-8 strings.
 */
public class MqttCodecUtils {

    /**
     * The remaining length takes at most four bytes of 7 bits each.
     */
    private static final int MAX_LENGTH_BYTES = 4;

    /**
     * True once the whole packet at the read position is in the buffer: its control byte, its
     * remaining length and that many bytes more. Nothing is consumed, so a packet split over several
     * reads is only decoded once complete, and the bytes of a following packet stay unread.
     */
    public static boolean checkHeaderAvailability(IByteBuffer in) {
        byte[] data = in.buffer();
        int start = in.countRead();
        int unread = in.countUnread();
        int remainingLength = 0;
        int multiplier = 1;
        // index of the next length byte, counted from the control byte
        int pos = 1;
        byte digit;
        do {
            if (pos >= unread) {
                return false;
            }
            if (pos > MAX_LENGTH_BYTES) {
                throw new MqttException("Malformed remaining length");
            }
            digit = data[start + pos++];
            remainingLength += (digit & 0x7F) * multiplier;
            multiplier *= 128;
        } while ((digit & 0x80) != 0);
        return unread >= pos + remainingLength;
    }

    /**
     * The packet type in the high nibble of the control byte at the read position. Nothing is
     * consumed.
     */
    public static byte readMessageType(IByteBuffer in) {
        return (byte) ((in.buffer()[in.countRead()] >> 4) & 0x0F);
    }

    /**
     * The low nibble of the control byte: DUP (bit 3), QoS (bits 2-1) and RETAIN (bit 0).
     */
    public static byte encodeFlags(MqttMessage message) {
        int flags = message.getQos().value() << 1;
        if (message.isDupFlag()) {
            flags |= 0x08;
        }
        if (message.isRetainFlag()) {
            flags |= 0x01;
        }
        return (byte) flags;
    }

    /**
     * 7 bits a byte, least significant first, the high bit set while more follow: 127 is 0x7F,
     * 128 is 0x80 0x01.
     */
    public static IByteBuffer encodeRemainingLength(int value) {
        IByteBuffer encoded = new ByteBuffer(MAX_LENGTH_BYTES);
        do {
            int digit = value % 128;
            value = value / 128;
            if (value > 0) {
                digit |= 0x80;
            }
            encoded.writeByte(digit);
        } while (value > 0);
        return encoded;
    }

    /**
     * Reads the remaining length that follows the control byte.
     */
    static int decodeRemainingLength(IByteBuffer in) throws EOFException {
        int value = 0;
        int multiplier = 1;
        byte digit;
        do {
            digit = in.readByte();
            value += (digit & 0x7F) * multiplier;
            multiplier *= 128;
        } while ((digit & 0x80) != 0);
        return value;
    }

    /**
     * How many bytes encodeRemainingLength writes for this length.
     */
    public static int numBytesToEncode(int remainingLength) {
        if (remainingLength < 128) {
            return 1;
        }
        if (remainingLength < 16384) {
            return 2;
        }
        if (remainingLength < 2097152) {
            return 3;
        }
        return 4;
    }

    /**
     * The string's UTF-8 bytes after their length in two bytes.
     */
    public static IByteBuffer encodeString(String str) {
        byte[] raw = str.getBytes(StandardCharsets.UTF_8);
        IByteBuffer out = new ByteBuffer(2 + raw.length);
        out.writeUnsignedShort(raw.length);
        out.write(raw);
        return out;
    }

    /**
     * Reads a length-prefixed UTF-8 string, or returns null if the buffer holds too few bytes; what
     * was read by then stays consumed.
     */
    public static String decodeString(IByteBuffer in) throws EOFException {
        if (in.countUnread() < 2) {
            return null;
        }
        int len = in.readUnsignedShort();
        if (in.countUnread() < len) {
            return null;
        }
        byte[] raw = new byte[len];
        in.read(raw);
        return new String(raw, StandardCharsets.UTF_8);
    }
}
