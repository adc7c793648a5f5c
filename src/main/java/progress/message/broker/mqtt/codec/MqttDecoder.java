package progress.message.broker.mqtt.codec;

import java.io.EOFException;
import java.util.HashMap;
import java.util.Map;

import progress.message.broker.mqtt.proto.MqttException;
import progress.message.broker.mqtt.proto.MqttMessage;
import progress.message.util.server.IByteBuffer;

/**
 * The MqttDecoder does Post office role to delegate MqttMessage decoding to the concrete instances of DemuxDecoder.
 *
 */
public class MqttDecoder {

	    /**
	     * One shared decoder per MQTT control packet type (1 to 14), filled once during class
	     * initialization and only read afterwards. Every call reuses the same instance, so
	     * decoders must keep no per-message state.
	     */
	    private static Map<Byte, DemuxDecoder> m_decoderMap = new HashMap<Byte, DemuxDecoder>();

	    static {
	        m_decoderMap.put((byte) 1, new ConnectDecoder());
	        m_decoderMap.put((byte) 2, new ConnAckDecoder());
	        m_decoderMap.put((byte) 3, new PublishDecoder());
	        m_decoderMap.put((byte) 4, new PubAckDecoder());
	        m_decoderMap.put((byte) 8, new SubscribeDecoder());
	        m_decoderMap.put((byte) 9, new SubAckDecoder());
	        m_decoderMap.put((byte) 10, new UnsubscribeDecoder());
	        m_decoderMap.put((byte) 14, new DisconnectDecoder());
	        m_decoderMap.put((byte) 12, new PingReqDecoder());
	        m_decoderMap.put((byte) 13, new PingRespDecoder());
	        m_decoderMap.put((byte) 11, new UnsubAckDecoder());
	        m_decoderMap.put((byte) 7, new PubCompDecoder());
	        m_decoderMap.put((byte) 5, new PubRecDecoder());
	        m_decoderMap.put((byte) 6, new PubRelDecoder());
	    }

	    /**
	     * Decodes a single MqttMessage from the given buffer using the decoder registered for its message type.
	     * Returns null if the message is not complete yet; in that case the read position is restored
	     * to where the type-specific decoding started.
	     */
	    public static MqttMessage decode(IByteBuffer in) throws MqttException {
	        try {
	            // Without a full fixed header this returns null before anything is marked, so the
	            // caller can retry once more bytes arrive.
	            if (!MqttCodecUtils.checkHeaderAvailability(in)) {
	                return null;
	            }
	            byte messageType = MqttCodecUtils.readMessageType(in);
	            DemuxDecoder decoder = m_decoderMap.get(messageType);
	            if (decoder == null) {
	                throw new MqttException("Can't find any suitable decoder for message type = " + messageType);
	            }
	            // The mark is set after the type is read; on a null result the decoder's partial
	            // reads are undone back to here.
	            in.markRead();
	            MqttMessage message = null;
	        	try {
	        		message = decoder.decode(in);
	        	}
	        	finally {
	               // message is still null if decode throws, so the rewind also happens on
	               // exceptions.
	               if (message == null) {
	       		               // in case of an incomplete message rewind to the marked position
	            	               in.gotoMarkedRead();
	               }
	        	}
	            return message;
	        } catch (EOFException ex) { 
	            // Running out of bytes mid-message reaches callers as an MqttException.
	            throw new MqttException(ex);
	        }
	    }
}
