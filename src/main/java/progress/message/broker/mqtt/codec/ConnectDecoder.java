/*
 * Decodes a CONNECT in wire order: the protocol name and level, the connect flags and the keep
 * alive, then the client id, the will, the user name and the password. Each of the last three is
 * read only when its flag bit is set. An unknown protocol, or an empty client id without a clean
 * session, raises MqttConnectException carrying the CONNACK return code to answer with.
 */
package progress.message.broker.mqtt.codec;

import java.io.EOFException;

import progress.message.broker.mqtt.proto.ConnectMessage;
import progress.message.broker.mqtt.proto.MqttConnectException;
import progress.message.broker.mqtt.proto.MqttLastWillTestament;
import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.broker.mqtt.proto.MqttVersion;
import progress.message.util.server.IByteBuffer;

class ConnectDecoder extends DemuxDecoder<ConnectMessage> {

    @Override
    ConnectMessage decode(IByteBuffer in) throws EOFException {
        ConnectMessage message = new ConnectMessage();
        // CONNECT flags must be 0; null leaves the packet unread, so the caller can retry once
        // more bytes arrive.
        if (!decodeCommonHeader(message, 0, in)) {
            return null;
        }

        String protocolName = MqttCodecUtils.decodeString(in);
        byte protocolLevel = in.readByte();
        MqttVersion version = MqttVersion.find(protocolName, protocolLevel);
        if (version == null) {
            // return code 1: connection refused, unacceptable protocol version
            throw new MqttConnectException("Unsupported protocol " + protocolName + " level " + protocolLevel, (byte) 1);
        }
        message.setVersion(version);

        // connect flags: user name (bit 7), password (6), will retain (5), will QoS (4-3), will
        // (2), clean session (1)
        byte flags = in.readByte();
        // Only the clean session bit is taken here, since the client id check below needs it; the
        // will and credential bits are tested further down.
        message.setCleanSession((flags & 0x02) != 0);
        message.setKeepAlive(in.readUnsignedShort());

        String clientID = MqttCodecUtils.decodeString(in);
        // An empty id is refused with code 2 when flags are 0x00, but flags 0x02 let it through.
        if (clientID != null && clientID.isEmpty() && !message.isCleanSession()) {
            // return code 2: connection refused, identifier rejected
            throw new MqttConnectException("An empty client id requires a clean session", (byte) 2);
        }
        message.setClientID(clientID);

        if ((flags & 0x04) != 0) {
            String willTopic = MqttCodecUtils.decodeString(in);
            MqttTopicValidator.validate(willTopic, false);
            byte[] willMessage = new byte[in.readUnsignedShort()];
            in.read(willMessage);
            // Bits 4-3 hold the will QoS: flags 0x0C give (0x08 >> 3) = 1, while both bits set
            // give 3, which valueOf rejects.
            MqttQoS willQos = MqttQoS.valueOf((byte) ((flags & 0x18) >> 3));
            message.setLastWillTestament(new MqttLastWillTestament(willTopic, willMessage, willQos, (flags & 0x20) != 0));
        }
        // The user name comes before the password because that is their order in the payload, even
        // though their flag bits are 7 and 6.
        if ((flags & 0x80) != 0) {
            message.setUsername(MqttCodecUtils.decodeString(in));
        }
        if ((flags & 0x40) != 0) {
            message.setPassword(MqttCodecUtils.decodeString(in));
        }
        return message;
    }
}
