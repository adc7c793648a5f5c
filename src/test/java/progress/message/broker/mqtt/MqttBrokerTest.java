/*
 * Drives a broker in this JVM through raw sockets and Paho clients to check the MQTT handshake,
 * keep-alive, QoS delivery, wills, persistent and clean sessions, and TLS. startBroker sets up
 * three acceptors on port 0: plain mqtt, mqtts with a key store made by keytool, and crl, which
 * also asks for client certificates and checks them against a copied CA certificate and revocation
 * list. The bound ports are read into static fields, from which the static helpers build clients,
 * raw packets and TLS contexts. One test starts a separate broker process, kills it and starts it
 * again.
 */
package progress.message.broker.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bradetec.mf.container.Launcher;
import com.bradetec.mq.components.BrokerComponent;

import progress.message.broker.AcceptorHolder;
import progress.message.gr.RoutingTest;
import progress.message.zclient.BrokerProcess;

/**
 * MQTT clients against the broker as its start brings it up, with a plain
 * and a TLS acceptor.
 */
public class MqttBrokerTest
{
    /**
     * The key store and key password of every store made or loaded here, including the copied
     * good.p12 and revoked.p12.
     */
    static final String PASSWORD = "secret";

    private static BrokerComponent s_component = new BrokerComponent();
    /**
     * Holds the generated broker.p12, the copied CA certificate and revocation list, and the data
     * directory of the restarted broker.
     */
    private static File s_dir;
    private static int s_port;
    private static int s_sslPort;
    private static int s_crlPort;

    /** Makes a PKCS12 key store with a self-signed key for localhost. */
    static File makeKeyStore(File dir, String name) throws Exception
    {
        File ks = new File(dir, name + ".p12");
        // Runs keytool from the running JDK to make a 2048-bit RSA key for CN=localhost, valid for
        // 2 days; its output is shown through inheritIO.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", name,
            "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", ks.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
        // A nonzero exit code fails here, before a missing store can be used.
        assertEquals(0, p.waitFor());
        return ks;
    }

    /** Copies the test resource name of progress/message/net/ssl into dir. */
    static File copy(String name, File dir) throws Exception
    {
        dir.mkdirs();
        File f = new File(dir, name);
        // Files.copy without options throws when the target exists, so each name can be copied
        // into a directory only once.
        Files.copy(MqttBrokerTest.class.getResourceAsStream("/progress/message/net/ssl/" + name), f.toPath());
        return f;
    }

    /** A TLS context that trusts the broker's key and shows the client key in keyStore, if not null. */
    static SSLContext trusting(File brokerKeyStore, File keyStore) throws Exception
    {
        KeyStore broker = KeyStore.getInstance("PKCS12");
        broker.load(new FileInputStream(brokerKeyStore), PASSWORD.toCharArray());
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // Loading with null makes an empty store in memory, which then trusts only the certificate
        // under the broker store's first alias.
        trusted.load(null, null);
        trusted.setCertificateEntry("broker", broker.getCertificate(broker.aliases().nextElement()));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        KeyManagerFactory kmf = null;
        if (keyStore != null)
        {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new FileInputStream(keyStore), PASSWORD.toCharArray());
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
        }
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Without a client key store the key managers are null, so no client certificate is shown;
        // the null random source leaves the default one.
        ctx.init(kmf == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    @BeforeClass
    public static void startBroker() throws Exception
    {
        s_dir = Files.createTempDirectory("mqtt").toFile();
        Properties settings = new Properties();
        settings.setProperty("BROKER_NAME", "MqttBroker");
        settings.setProperty("ACCEPTORS", "mqtt, mqtts, crl");
        settings.setProperty("mqtt.ACCEPTOR_URL", "mqtt://127.0.0.1:0");
        String keyStore = makeKeyStore(s_dir, "broker").getPath();
        // mqtts and crl share the same URL form and key store; only crl adds client authentication
        // below.
        for (String acceptor : new String[] {"mqtts", "crl"})
        {
            settings.setProperty(acceptor + ".ACCEPTOR_URL", "mqtts://127.0.0.1:0");
            settings.setProperty(acceptor + ".SSL_KEYSTORE", keyStore);
            settings.setProperty(acceptor + ".SSL_KEYSTORE_PASSWORD", PASSWORD);
        }
        settings.setProperty("crl.SSL_CLIENT_AUTHENTICATION", "true");
        // getParent gives the directory the file was copied into, which is what these settings
        // name.
        settings.setProperty("crl.SSL_CA_CERTIFICATES_DIR", copy("ca.pem", new File(s_dir, "ca")).getParent());
        settings.setProperty("crl.SSL_CRL_STORE_DIR", copy("ca.crl", new File(s_dir, "crl")).getParent());
        s_component.init(Launcher.createContext(settings));
        s_component.start();
        // Read after start, once the acceptors are bound to the ports the system chose.
        s_port = AcceptorHolder.getAcceptorHolder().getAcceptor("mqtt").getServerSocket().getPort();
        s_sslPort = AcceptorHolder.getAcceptorHolder().getAcceptor("mqtts").getServerSocket().getPort();
        s_crlPort = AcceptorHolder.getAcceptorHolder().getAcceptor("crl").getServerSocket().getPort();
    }

    @AfterClass
    public static void stopBroker() throws Exception
    {
        s_component.stop();
    }

    /** A client whose received messages go to the returned queue. */
    static MqttClient client(String url, String id, MqttConnectOptions options, final BlockingQueue<MqttMessage> received)
        throws Exception
    {
        MqttClient c = new MqttClient(url, id, new MemoryPersistence());
        // Received messages go to the caller's queue; lost connections and completed deliveries
        // are ignored.
        c.setCallback(new MqttCallback()
        {
            public void connectionLost(Throwable cause)
            {
            }

            public void messageArrived(String topic, MqttMessage message)
            {
                received.add(message);
            }

            public void deliveryComplete(IMqttDeliveryToken token)
            {
            }
        });
        c.connect(options);
        return c;
    }

    static MqttClient client(String id, BlockingQueue<MqttMessage> received) throws Exception
    {
        // Uses the plain port with default Paho options, which ask for a clean session.
        return client("tcp://127.0.0.1:" + s_port, id, new MqttConnectOptions(), received);
    }

    static MqttMessage next(BlockingQueue<MqttMessage> q) throws InterruptedException
    {
        // Null after 5 s without a message, so a missing delivery fails an assert instead of
        // hanging.
        return q.poll(5, TimeUnit.SECONDS);
    }

    /** A raw CONNECT packet of protocol level level. */
    static byte[] connect(String clientId, int level, int keepAlive)
    {
        byte[] id = clientId.getBytes();
        // The 14-byte head is followed by the id, so "raw1" gives an 18-byte packet whose second
        // byte, 12 + 4 = 16, counts the bytes after the first two. The length and the keep-alive
        // each take one byte here, so only short ids and keep-alives below 256 are written as
        // given.
        byte[] p = new byte[14 + id.length];
        byte[] head = {0x10, (byte) (12 + id.length), 0, 4, 'M', 'Q', 'T', 'T', (byte) level, 0x02, 0, (byte) keepAlive, 0, (byte) id.length};
        System.arraycopy(head, 0, p, 0, 14);
        System.arraycopy(id, 0, p, 14, id.length);
        return p;
    }

    static byte[] read(InputStream in, int n) throws Exception
    {
        byte[] b = new byte[n];
        // readFully blocks until all n bytes arrive or throws at end of stream; the socket timeout
        // bounds the wait.
        new DataInputStream(in).readFully(b);
        return b;
    }

    @Test
    public void connectIsAcknowledgedOrRefused() throws Exception
    {
        Socket s = new Socket("127.0.0.1", s_port);
        s.setSoTimeout(5000);
        OutputStream out = s.getOutputStream();
        out.write(connect("raw1", 4, 60));
        // Protocol level 4 is answered with four bytes ending in 0.
        assertArrayEquals(new byte[] {0x20, 2, 0, 0}, read(s.getInputStream(), 4));
        out.write(connect("raw1", 4, 60));
        // -1 means the broker closed the socket after the repeated CONNECT.
        assertEquals("a second CONNECT drops the connection", -1, s.getInputStream().read());
        s.close();

        s = new Socket("127.0.0.1", s_port);
        s.setSoTimeout(5000);
        s.getOutputStream().write(connect("raw2", 3, 60));
        // Level 3 is answered with a last byte of 1, and the broker then closes the connection.
        assertArrayEquals(new byte[] {0x20, 2, 0, 1}, read(s.getInputStream(), 4));
        assertEquals(-1, s.getInputStream().read());
        s.close();
    }

    @Test
    public void pingIsAnsweredAndASilentClientDropped() throws Exception
    {
        Socket s = new Socket("127.0.0.1", s_port);
        // The 10 s timeout lies above the 6 s limit below, so the read waits for the drop rather
        // than timing out first.
        s.setSoTimeout(10000);
        // Keep-alive of 1 s.
        s.getOutputStream().write(connect("pinger", 4, 1));
        assertArrayEquals(new byte[] {0x20, 2, 0, 0}, read(s.getInputStream(), 4));
        long start = System.currentTimeMillis();
        // Sends a two-byte packet and expects the two-byte reply below; after that the client
        // stays silent.
        s.getOutputStream().write(new byte[] {(byte) 0xC0, 0});
        assertArrayEquals(new byte[] {(byte) 0xD0, 0}, read(s.getInputStream(), 2));
        assertEquals(-1, s.getInputStream().read());
        long silent = System.currentTimeMillis() - start;
        // The lower bound, 1500 ms, is one and a half keep-alive periods of 1 s, counted from
        // before the ping; the upper bound allows for slow scheduling.
        assertTrue("dropped after " + silent + " ms", silent >= 1500 && silent < 6000);
        s.close();
    }

    @Test
    public void publishesReachMatchingSubscribersAtEachQoS() throws Exception
    {
        BlockingQueue<MqttMessage> exact = new LinkedBlockingQueue<MqttMessage>();
        BlockingQueue<MqttMessage> multi = new LinkedBlockingQueue<MqttMessage>();
        BlockingQueue<MqttMessage> other = new LinkedBlockingQueue<MqttMessage>();
        // two clients without a client id get one each and do not take over each other's session
        MqttClient s2 = client("", exact);
        MqttClient s1 = client("sub1", multi);
        MqttClient s0 = client("sub0", other);
        // Granted QoS equals requested here: 2 for t/+/x, then 1 for t/# and 0 for u.
        assertArrayEquals(new int[] {2}, s2.subscribeWithResponse(new String[] {"t/+/x"}, new int[] {2}).getGrantedQos());
        assertArrayEquals(new int[] {1, 0}, s1.subscribeWithResponse(new String[] {"t/#", "u"}, new int[] {1, 0}).getGrantedQos());
        // t/+ matches one level only, so s0 gets nothing published to t/a/x.
        s0.subscribe("t/+", 2);
        // A second client with an empty id connects alongside s2.
        MqttClient pub = client("", new LinkedBlockingQueue<MqttMessage>());
        pub.publish("t/a/x", "zero".getBytes(), 0, false);
        pub.publish("t/a/x", "two".getBytes(), 2, false);
        pub.publish("t/a/x", "one".getBytes(), 1, false);

        MqttMessage m = next(exact);
        assertEquals("zero", new String(m.getPayload()));
        assertEquals(0, m.getQos());
        // the QoS 2 delivery reaches the client's callback only after PUBREL, so the QoS 1 one
        // may overtake it: each goes at the lower of published and granted QoS
        java.util.Map<String, Integer> qos = new java.util.HashMap<String, Integer>();
        for (int i = 0; i < 2; i++)
        {
            m = next(exact);
            qos.put(new String(m.getPayload()), m.getQos());
        }
        // TreeMap sorts the keys, so the arrival order of one and two does not matter.
        assertEquals("{one=1, two=2}", new java.util.TreeMap<String, Integer>(qos).toString());
        // multi, granted QoS 1 on t/#, gets the messages in publish order, each at the lower of
        // published and granted QoS: zero at 0, two and one at 1.
        for (String payload : new String[] {"zero", "two", "one"})
        {
            m = next(multi);
            assertEquals(payload, new String(m.getPayload()));
            assertEquals(payload.equals("zero") ? 0 : 1, m.getQos());
        }
        // s0's t/+ never matched t/a/x.
        assertNull(other.poll(300, TimeUnit.MILLISECONDS));
        assertNull("each subscriber gets a message once", exact.poll(300, TimeUnit.MILLISECONDS));
        assertTrue(multi.isEmpty());
        for (MqttClient c : new MqttClient[] {s0, s1, s2, pub})
            c.disconnect();
    }

    @Test
    public void unsubscribeStopsDeliveries() throws Exception
    {
        BlockingQueue<MqttMessage> q = new LinkedBlockingQueue<MqttMessage>();
        MqttClient c = client("unsub", q);
        c.subscribe("v/w", 1);
        // The client receives its own publish, since it is subscribed to v/w.
        c.publish("v/w", "before".getBytes(), 1, false);
        assertEquals("before", new String(next(q).getPayload()));
        c.unsubscribe("v/w");
        c.publish("v/w", "after".getBytes(), 1, false);
        // Once unsubscribed, the second publish is not delivered within 500 ms.
        assertNull(q.poll(500, TimeUnit.MILLISECONDS));
        c.disconnect();
    }

    @Test
    public void lastWillOnlyWithoutDisconnect() throws Exception
    {
        BlockingQueue<MqttMessage> wills = new LinkedBlockingQueue<MqttMessage>();
        MqttClient observer = client("observer", wills);
        observer.subscribe("will/#", 1);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setWill("will/polite", "gone".getBytes(), 1, false);
        // A clean disconnect, so the will gone is not published.
        client("tcp://127.0.0.1:" + s_port, "polite", options, wills).disconnect();
        options.setWill("will/dropped", "lost".getBytes(), 1, false);
        // With false as the last argument Paho closes without sending DISCONNECT, so the broker
        // publishes the will lost.
        client("tcp://127.0.0.1:" + s_port, "dropped", options, wills).disconnectForcibly(0, 0, false);
        assertEquals("lost", new String(next(wills).getPayload()));
        // Nothing else arrives, which shows gone was never published.
        assertNull(wills.poll(300, TimeUnit.MILLISECONDS));
        observer.disconnect();
    }

    @Test
    public void persistentSessionKeepsSubscriptionsAndMessages() throws Exception
    {
        BlockingQueue<MqttMessage> q = new LinkedBlockingQueue<MqttMessage>();
        MqttConnectOptions persistent = new MqttConnectOptions();
        persistent.setCleanSession(false);
        MqttClient c = client("tcp://127.0.0.1:" + s_port, "durable", persistent, q);
        c.subscribe("p/t", 1);
        c.disconnect();
        MqttClient pub = client("pub2", new LinkedBlockingQueue<MqttMessage>());
        pub.publish("p/t", "while away".getBytes(), 1, false);
        pub.disconnect();
        // Reconnecting with the same options reports a session present, and the message published
        // meanwhile arrives at QoS 1.
        assertTrue(c.connectWithResult(persistent).getSessionPresent());
        MqttMessage m = next(q);
        assertEquals("while away", new String(m.getPayload()));
        assertEquals(1, m.getQos());
        c.disconnect();
        c.close();
    }

    @Test
    public void persistentSessionGetsNoQos0MessageAgain() throws Exception
    {
        BlockingQueue<MqttMessage> q = new LinkedBlockingQueue<MqttMessage>();
        MqttConnectOptions persistent = new MqttConnectOptions();
        persistent.setCleanSession(false);
        MqttClient c = client("tcp://127.0.0.1:" + s_port, "keep", persistent, q);
        c.subscribe("z/#", 1);
        // The client's own QoS 0 message arrives while it is connected.
        c.publish("z/a", "zero".getBytes(), 0, false);
        assertEquals("zero", new String(next(q).getPayload()));
        // Each of three disconnect and reconnect rounds must bring nothing back within 300 ms.
        for (int i = 0; i < 3; i++)
        {
            c.disconnect();
            c.connect(persistent);
            assertNull(q.poll(300, TimeUnit.MILLISECONDS));
        }
        c.disconnect();
        c.close();
    }

    @Test
    public void cleanSessionDiscardsThePersistentOnesSubscriptions() throws Exception
    {
        BlockingQueue<MqttMessage> q = new LinkedBlockingQueue<MqttMessage>();
        MqttConnectOptions persistent = new MqttConnectOptions();
        persistent.setCleanSession(false);
        MqttClient c = client("tcp://127.0.0.1:" + s_port, "s2", persistent, q);
        c.subscribe("y/#", 1);
        c.disconnect();
        // A clean-session connect under the same id discards the persistent session's
        // subscription.
        c.connect(new MqttConnectOptions());
        c.disconnect();
        MqttClient pub = client("pub3", new LinkedBlockingQueue<MqttMessage>());
        // Published while the session has no subscription, so it is not kept for the client.
        pub.publish("y/a", "old".getBytes(), 1, false);
        c.connect(persistent);
        c.subscribe("y/#", 1);
        pub.publish("y/a", "new".getBytes(), 1, false);
        pub.disconnect();
        // Only new, sent after subscribing again, arrives.
        assertEquals("new", new String(next(q).getPayload()));
        assertNull(q.poll(300, TimeUnit.MILLISECONDS));
        c.disconnect();
        c.close();
    }

    @Test
    public void persistentSessionOutlivesAKilledBrokerUntilACleanOneEndsIt() throws Exception
    {
        // Shipped broker settings, with both acceptors on fresh free ports and a data directory of
        // its own, so each restart reads the same data.
        Properties settings = RoutingTest.settings("broker");
        int port = BrokerProcess.freePort();
        settings.setProperty("tcp.ACCEPTOR_URL", "tcp://127.0.0.1:" + BrokerProcess.freePort());
        settings.setProperty("mqtt.ACCEPTOR_URL", "mqtt://127.0.0.1:" + port);
        settings.setProperty("DATA_DIR", new File(s_dir, "restarted").getPath());
        // Paho reaches the broker's mqtt acceptor through a tcp URL.
        String url = "tcp://127.0.0.1:" + port;
        BrokerProcess broker = new BrokerProcess(s_dir, "restarted", settings);
        broker.await(0, "STANDALONE");
        BlockingQueue<MqttMessage> q = new LinkedBlockingQueue<MqttMessage>();
        MqttConnectOptions persistent = new MqttConnectOptions();
        persistent.setCleanSession(false);
        MqttClient c = client(url, "s1", persistent, q);
        c.subscribe("a/#", 1);
        c.disconnect();
        try
        {
            // Round 1 publishes m1, kills and restarts the broker, then reconnects the session,
            // which must be present and deliver m1. Round 2 publishes m2, kills and restarts, and
            // breaks before reconnecting persistently.
            for (int i = 1; i <= 2; i++)
            {
                MqttClient pub = client(url, "pub", new MqttConnectOptions(), new LinkedBlockingQueue<MqttMessage>());
                pub.publish("a/b", ("m" + i).getBytes(), 1, false);
                pub.disconnect();
                broker.kill();
                // broker is reassigned at each restart, so the finally block kills whichever
                // process is running last.
                broker = new BrokerProcess(s_dir, "restarted", settings);
                broker.await(0, "STANDALONE");
                if (i == 2)
                    break;
                assertTrue(c.connectWithResult(persistent).getSessionPresent());
                assertEquals("m1", new String(next(q).getPayload()));
                c.disconnect();
            }
            // A clean connect ends the stored session, so the persistent reconnect after it finds
            // none and m2 is not delivered.
            c.connect(new MqttConnectOptions());
            c.disconnect();
            assertFalse(c.connectWithResult(persistent).getSessionPresent());
            assertNull(q.poll(500, TimeUnit.MILLISECONDS));
            c.disconnect();
            c.close();
        }
        finally
        {
            broker.kill();
        }
    }

    @Test
    public void tlsClientPublishesAndReceives() throws Exception
    {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setSocketFactory(trusting(new File(s_dir, "broker.p12"), null).getSocketFactory());
        options.setHttpsHostnameVerificationEnabled(false);
        BlockingQueue<MqttMessage> q = new LinkedBlockingQueue<MqttMessage>();
        MqttClient c = client("ssl://127.0.0.1:" + s_sslPort, "secure", options, q);
        // QoS 2 both ways over TLS, to the client's own subscription.
        c.subscribe("s/t", 2);
        c.publish("s/t", "private".getBytes(), 2, false);
        assertEquals("private", new String(next(q).getPayload()));
        c.disconnect();
    }

    @Test
    public void tlsClientWithARevokedCertificateIsRefused() throws Exception
    {
        File broker = new File(s_dir, "broker.p12");
        MqttConnectOptions options = new MqttConnectOptions();
        options.setHttpsHostnameVerificationEnabled(false);
        options.setSocketFactory(trusting(broker, copy("good.p12", s_dir)).getSocketFactory());
        // good.p12 is accepted by the crl acceptor; revoked.p12, loaded with the same trust, is
        // refused with an MqttException.
        client("ssl://127.0.0.1:" + s_crlPort, "good", options, new LinkedBlockingQueue<MqttMessage>()).disconnect();
        options.setSocketFactory(trusting(broker, copy("revoked.p12", s_dir)).getSocketFactory());
        try
        {
            client("ssl://127.0.0.1:" + s_crlPort, "revoked", options, new LinkedBlockingQueue<MqttMessage>());
            fail("a client with a revoked certificate connected");
        }
        catch (MqttException expected)
        {
        }
    }
}
