/*
 * Turns an MqttMessage into wire bytes by looking up the encoder registered for its message type
 * byte and letting it write into a buffer created here. The public encode creates the buffer from
 * the message's remaining length, then hands off to the private overload, which does the lookup.
 * The type-to-encoder table is filled once in the static block and only read after that.
 */
package progress.message.broker.mqtt.codec;

import java.util.HashMap;
import java.util.Map;

import progress.message.broker.mqtt.proto.MqttException;
import progress.message.broker.mqtt.proto.MqttMessage;
import progress.message.util.server.ByteBuffer;
import progress.message.util.server.IByteBuffer;

/**
 * The MqttEncoder does Post office role to delegate MqttMessage encoding to the concrete instances of DemuxEncoder.
 *
 */
public class MqttEncoder {
    
    /**
     * Keyed by MQTT control packet type 1 through 14, with one encoder instance per type reused
     * for every message.
     */
    private static Map<Byte, DemuxEncoder> m_encoderMap = new HashMap<Byte, DemuxEncoder>();

    static {
        m_encoderMap.put((byte) 1, new ConnectEncoder());
        m_encoderMap.put((byte) 2, new ConnAckEncoder());
        m_encoderMap.put((byte) 3, new PublishEncoder());
        m_encoderMap.put((byte) 4, new PubAckEncoder());
        m_encoderMap.put((byte) 8, new SubscribeEncoder());
        m_encoderMap.put((byte) 9, new SubAckEncoder());
        m_encoderMap.put((byte) 10, new UnsubscribeEncoder());
        m_encoderMap.put((byte) 14, new DisconnectEncoder());
        m_encoderMap.put((byte) 12, new PingReqEncoder());
        m_encoderMap.put((byte) 13, new PingRespEncoder());
        m_encoderMap.put((byte) 11, new UnsubAckEncoder());
        m_encoderMap.put((byte) 7, new PubCompEncoder());
        m_encoderMap.put((byte) 5, new PubRecEncoder());
        m_encoderMap.put((byte) 6, new PubRelEncoder());
    }
    

    public static IByteBuffer encode(MqttMessage msg) throws MqttException {
	IByteBuffer bb = null;
	// The extra 2 covers the control byte and a one-byte remaining length; with remaining length 0
	// the default constructor is used instead.
	if (msg.getRemainingLength() > 0) {
	    bb = new ByteBuffer(2 + msg.getRemainingLength());
	} else {
	    bb = new ByteBuffer();
	}
	encode(msg, bb);
	return bb;

    }
    
    private static void  encode(MqttMessage msg, IByteBuffer bb) throws MqttException {
        DemuxEncoder encoder = m_encoderMap.get(msg.getMessageType());
        // A type with no entry, such as 0 or 15, ends encoding with MqttException before anything
        // is written.
        if (encoder == null) {
            throw new MqttException("Can't find any suitable decoder for message type = " + msg.getMessageType());
        }
        encoder.encode(msg, bb);
    }
}
