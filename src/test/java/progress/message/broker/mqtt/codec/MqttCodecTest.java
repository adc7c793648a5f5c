/*
 * Checks the MQTT codec against hand-written packet bytes. messages() builds one message of each
 * packet type, and BYTES holds the expected encoding at the same index. The first test requires
 * MqttEncoder to produce exactly those bytes and MqttDecoder to read them back, both from one
 * buffer and fed a byte at a time. Decoded messages are compared by encoding them again, so no
 * equals method is needed. The other two tests feed malformed CONNECT, PUBLISH, SUBSCRIBE and
 * UNSUBSCRIBE packets and expect the decoder to throw.
 */
package progress.message.broker.mqtt.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import progress.message.broker.mqtt.proto.*;
import progress.message.util.server.ByteBuffer;
import progress.message.util.server.IByteBuffer;

public class MqttCodecTest
{
    /**
     * Parses space-separated hex pairs, and the cast keeps the low eight bits, so "7F FF" gives
     * {127, -1}; runs of spaces between pairs are allowed and surrounding whitespace is trimmed.
     */
    private static byte[] hex(String hex)
    {
        String[] parts = hex.trim().split(" +");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++)
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        return bytes;
    }

    /**
     * Gives every message that carries an id the same id 10, so all such packets are checked
     * against one value; it returns its argument so it can wrap a constructor call.
     */
    private static <T extends MessageIdMessage> T withId(T message)
    {
        message.setMessageId(10);
        return message;
    }

    /**
     * Builds one message of each packet type in the order of BYTES, and the tests pair the two by
     * index, so adding or reordering a message here needs the same change there. Fields get
     * non-default values, such as a retained QoS 1 will, dup and retain on a QoS 1 publish and a
     * FAILURE grant, so these flags pass through both encoder and decoder.
     */
    private static MqttMessage[] messages()
    {
        ConnectMessage connect = new ConnectMessage();
        connect.setClientID("c1");
        connect.setKeepAlive(60);
        connect.setLastWillTestament(new MqttLastWillTestament("w/t", "bye".getBytes(), MqttQoS.AT_LEAST_ONCE, true));
        connect.setUsername("u");
        connect.setPassword("p");
        ConnAckMessage connAck = new ConnAckMessage();
        connAck.setSessionPresent(true);
        connAck.setReturnCode((byte) 5);
        PublishMessage publish = withId(new PublishMessage());
        publish.setTopic(new MqttTopic("a/b"));
        publish.setQos(MqttQoS.AT_LEAST_ONCE);
        publish.setDupFlag(true);
        publish.setRetainFlag(true);
        publish.setPayload("hi".getBytes());
        // a QoS 0 publish whose remaining length takes two bytes
        PublishMessage bigPublish = new PublishMessage();
        bigPublish.setTopic(new MqttTopic("a/b"));
        bigPublish.setPayload(new byte[130]);
        SubscribeMessage subscribe = withId(new SubscribeMessage());
        subscribe.addSubscription(new MqttSubscription(MqttQoS.AT_LEAST_ONCE, "a/+"));
        subscribe.addSubscription(new MqttSubscription(MqttQoS.EXACTLY_ONCE, "#"));
        SubAckMessage subAck = withId(new SubAckMessage());
        subAck.addGrantedQos(MqttQoS.AT_LEAST_ONCE);
        subAck.addGrantedQos(MqttQoS.FAILURE);
        UnsubscribeMessage unsubscribe = withId(new UnsubscribeMessage());
        unsubscribe.addTopicFilter("+/b/#");
        unsubscribe.addTopicFilter("#");
        return new MqttMessage[] { connect, connAck, publish, bigPublish, withId(new PubAckMessage()),
            withId(new PubRecMessage()), withId(new PubRelMessage()), withId(new PubCompMessage()), subscribe, subAck,
            unsubscribe, withId(new UnsubAckMessage()), new PingReqMessage(), new PingRespMessage(),
            new DisconnectMessage() };
    }

    // the MQTT 3.1.1 bytes of messages(), in order
    private static final String[] BYTES = {
        "10 1E 00 04 4D 51 54 54 04 EC 00 3C 00 02 63 31 00 03 77 2F 74 00 03 62 79 65 00 01 75 00 01 70",
        "20 02 01 05",
        "3B 09 00 03 61 2F 62 00 0A 68 69",
        "30 87 01 00 03 61 2F 62" + " 00".repeat(130),
        "40 02 00 0A", "50 02 00 0A", "62 02 00 0A", "70 02 00 0A",
        "82 0C 00 0A 00 03 61 2F 2B 01 00 01 23 02",
        "90 04 00 0A 01 80",
        "A2 0C 00 0A 00 05 2B 2F 62 2F 23 00 01 23",
        "B0 02 00 0A", "C0 00", "D0 00", "E0 00" };

    /** Decodes what has arrived as the listener does; decoded messages are added to out. */
    private static void decodeAll(IByteBuffer in, List<MqttMessage> out)
    {
        MqttMessage message;
        // Stops at the first null from decode; in the byte-by-byte run that happens after nearly
        // every byte, and the part of a packet already written must still be there when the next
        // byte arrives.
        while ((message = MqttDecoder.decode(in)) != null)
            out.add(message);
        // The buffer is cleared only when nothing is left unread, so an unfinished packet is never
        // dropped between reads.
        if (in.countUnread() == 0)
            in.clear();
    }

    @Test
    public void everyPacketTypeEncodesToSpecBytesAndDecodesBackWholeOrByteByByte()
    {
        MqttMessage[] messages = messages();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Each message must encode to exactly its expected bytes; the expected bytes, not the
        // encoder's output, are then appended, so the decode half below is tested against the
        // specification bytes.
        for (int i = 0; i < messages.length; i++)
        {
            byte[] expected = hex(BYTES[i]);
            assertArrayEquals("type " + messages[i].getMessageType(), expected, MqttEncoder.encode(messages[i]).data());
            stream.write(expected, 0, expected.length);
        }
        byte[] all = stream.toByteArray();

        // all packets in one read, then one byte a read
        List<MqttMessage> whole = new ArrayList<MqttMessage>();
        // The array is cloned so the buffer cannot alter all, which the byte-by-byte run reads
        // next.
        decodeAll(new ByteBuffer(all.clone()), whole);
        List<MqttMessage> split = new ArrayList<MqttMessage>();
        // Each byte goes into this one buffer by its own write, with decodeAll after each, so a
        // packet can be decoded only once its last byte is in.
        IByteBuffer in = new ByteBuffer(4);
        for (byte b : all)
        {
            in.write(new byte[] { b }, 1);
            decodeAll(in, split);
        }
        // No byte may be left over once the last packet has been read.
        assertEquals(0, in.countUnread());

        for (List<MqttMessage> decoded : List.of(whole, split))
        {
            assertEquals(messages.length, decoded.size());
            // a decoded message is equal when it encodes to the same bytes
            for (int i = 0; i < messages.length; i++)
                assertArrayEquals("type " + messages[i].getMessageType(), hex(BYTES[i]),
                    MqttEncoder.encode(decoded.get(i)).data());
        }
    }

    @Test
    public void connectWithUnknownProtocolOrEmptyClientIdWithoutCleanSessionIsRefused()
    {
        String[][] cases = {
            // protocol level 5
            { "10 0E 00 04 4D 51 54 54 05 02 00 3C 00 02 63 31", "1" },
            // protocol name "MQIsdp"
            { "10 10 00 06 4D 51 49 73 64 70 04 02 00 3C 00 02 63 31", "1" },
            // empty client id without clean session
            { "10 0C 00 04 4D 51 54 54 04 00 00 3C 00 00", "2" },
            // empty client id with clean session is accepted
            { "10 0C 00 04 4D 51 54 54 04 02 00 3C 00 00", "0" } };
        for (String[] c : cases)
        {
            try
            {
                ConnectMessage message = (ConnectMessage) MqttDecoder.decode(new ByteBuffer(hex(c[0])));
                // Reached only when decode succeeded, which is right only for the case whose
                // expected code is "0"; that case must also keep its empty client id.
                assertEquals(c[0], "0", c[1]);
                assertEquals("", message.getClientID());
            }
            catch (MqttConnectException ex)
            {
                // A refused CONNECT must carry the code given as the case's second element; any
                // other exception type ends the test with an error.
                assertEquals(c[0], Byte.parseByte(c[1]), ex.getReturnCode());
            }
        }
    }

    @Test
    public void invalidTopicsFailTheDecode()
    {
        String[] packets = {
            // PUBLISH to "a/+" and to ""
            "30 05 00 03 61 2F 2B", "30 02 00 00",
            // SUBSCRIBE to "a/#/b", UNSUBSCRIBE from "a#" and from "a+/b"
            "82 0A 00 0A 00 05 61 2F 23 2F 62 01", "A2 06 00 0A 00 02 61 23", "A2 08 00 0A 00 04 61 2B 2F 62" };
        for (String packet : packets)
        {
            // Any MqttException counts as the expected failure; returning normally fails the test
            // with the packet as its message.
            try
            {
                MqttDecoder.decode(new ByteBuffer(hex(packet)));
                fail(packet);
            }
            catch (MqttException expected)
            {
            }
        }
    }
}
