/*
 * Runs two brokers of one collective as separate processes and checks how durable subscriptions
 * made on one broker are known, served and ended on the other. The tests use MQTT sessions that
 * are not clean, plus one JMS wire client. startBrokers gives each broker free MQTT and TCP ports,
 * writes both TCP URLs into both settings, and waits until each logs that its neighbor connected.
 * Tests run in name order and share the static settings, the B process and the s1 session, so each
 * job depends on what earlier ones left. Whether a broker knows a durable is judged by searching
 * its durables store file.
 */
package progress.message.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import progress.message.client.EGeneralException;
import progress.message.zclient.BrokerProcess;
import progress.message.zclient.ClientWireTest;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * Durable subscriptions across BrokerA and BrokerB of the shipped collective
 * files, each a process of its own with free ports; MQTT sessions that are
 * not clean. The jobs run in order, each going on from where the one before
 * left the brokers. What a broker knows of the durable subscriptions is
 * read from its store (DATA_DIR/durables).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DurableCollectiveTest
{
    private static File s_dir;
    private static Properties s_a;
    private static Properties s_b;
    /**
     * Replaced whenever a test restarts B, so later tests act on the current process.
     */
    private static BrokerProcess s_bProcess;
    /**
     * The s1 session opened on B in job1A. job2 checks through s_firstLost that it is dropped, and
     * through s_received that it gets nothing more.
     */
    private static MqttClient s_first = null;
    private static final CountDownLatch s_firstLost = new CountDownLatch(1);
    private static final BlockingQueue<String> s_received = new LinkedBlockingQueue<String>();

    private static Properties settings(String name) throws Exception
    {
        Properties p = new Properties();
        // The shipped collective file supplies the broker's settings. The MQTT port and data
        // directory are overridden for each run so the two brokers do not clash.
        try (InputStream in = new FileInputStream("src/main/resources/collective-" + name + ".properties"))
        {
            p.load(in);
        }
        p.setProperty("mqtt.ACCEPTOR_URL", "mqtt://127.0.0.1:" + BrokerProcess.freePort());
        // Each broker gets its own subdirectory of s_dir, and knows() reads the durables file in
        // it.
        p.setProperty("DATA_DIR", new File(s_dir, name).getPath());
        return p;
    }

    @BeforeClass
    public static void startBrokers() throws Exception
    {
        s_dir = Files.createTempDirectory("durablecollective").toFile();
        s_a = settings("a");
        s_b = settings("b");
        for (String broker : new String[] {"BrokerA", "BrokerB"})
        {
            // Both settings get both URLs as BrokerA.URL and BrokerB.URL, but only the matching
            // one becomes each broker's own TCP acceptor.
            String url = "tcp://127.0.0.1:" + BrokerProcess.freePort();
            (broker.equals("BrokerA") ? s_a : s_b).setProperty("tcp.ACCEPTOR_URL", url);
            s_a.setProperty(broker + ".URL", url);
            s_b.setProperty(broker + ".URL", url);
        }
        BrokerProcess a = new BrokerProcess(s_dir, "a", s_a);
        s_bProcess = new BrokerProcess(s_dir, "b", s_b);
        // Each broker must log that its neighbor connected before any job runs, so the jobs start
        // with the two brokers linked.
        a.awaitLine(0, "Neighbor BrokerB of collective Collective1 connected");
        s_bProcess.awaitLine(0, "Neighbor BrokerA of collective Collective1 connected");
    }

    @AfterClass
    public static void stopBrokers() throws Exception
    {
        BrokerProcess.killAll();
    }

    private static String mqttUrl(Properties p)
    {
        // Paho takes tcp: URLs, so the mqtt: scheme of the acceptor is swapped while host and port
        // stay.
        return p.getProperty("mqtt.ACCEPTOR_URL").replace("mqtt:", "tcp:");
    }

    /** A session that is not clean of client id on the broker of settings; what it gets goes to received, a loss counts lost down. */
    private static MqttClient connect(String id, Properties settings, final BlockingQueue<String> received, final CountDownLatch lost)
        throws Exception
    {
        MqttClient c = new MqttClient(mqttUrl(settings), id, new MemoryPersistence());
        c.setCallback(new MqttCallback()
        {
            public void connectionLost(Throwable cause)
            {
                // lost is null for helper sessions whose loss nobody waits for.
                if (lost != null)
                    lost.countDown();
            }

            public void messageArrived(String topic, MqttMessage message)
            {
                received.add(new String(message.getPayload()));
            }

            public void deliveryComplete(IMqttDeliveryToken token)
            {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        // With clean session off, MQTT keeps the subscriptions after disconnect, which is what
        // makes them durable here.
        options.setCleanSession(false);
        c.connect(options);
        return c;
    }

    /** A durable subscription of id to topic, made on the broker of settings and left. */
    private static void durable(String id, String topic, Properties settings) throws Exception
    {
        MqttClient c = connect(id, settings, new LinkedBlockingQueue<String>(), null);
        // A QoS 1 subscription. Disconnecting leaves it as a durable with no holder.
        c.subscribe(topic, 1);
        c.disconnect();
    }

    private static void publish(Properties settings, String topic, String text) throws Exception
    {
        // Each call opens its own pub session, publishes one message at QoS 1 without retain, and
        // disconnects.
        MqttClient p = connect("pub", settings, new LinkedBlockingQueue<String>(), null);
        p.publish(topic, text.getBytes(), 1, false);
        p.disconnect();
    }

    /** Whether the broker of settings keeps the durable subscription of the MQTT client id, within 10 s. */
    private static boolean knows(Properties settings, String id, boolean expected) throws Exception
    {
        // Read as ISO-8859-1 so that every byte maps to one char and the $DURABLE$id$ marker can
        // be found in binary content.
        File durables = new File(settings.getProperty("DATA_DIR"), "durables");
        // Polls 100 times at 100 ms, about 10 s, and returns as soon as the file agrees with
        // expected. On timeout it returns the opposite. So callers assert true when expecting
        // presence and false when expecting absence: if s1 is still present after 10 s, knows(..,
        // false) returns true and assertFalse fails.
        for (int i = 0; i < 100; i++)
        {
            boolean known = durables.exists()
                && new String(Files.readAllBytes(durables.toPath()), StandardCharsets.ISO_8859_1).contains("$DURABLE$" + id + "$");
            if (known == expected)
                return known;
            Thread.sleep(100);
        }
        return !expected;
    }

    /** Publishes on B until a subscriber on A gets it: B then knows the subjects of the subscriptions made on A before. */
    private static void awaitSubjectsAtB() throws Exception
    {
        CountDownLatch got = new CountDownLatch(1);
        // Connected with default options, so the session is clean and leaves no durable behind.
        MqttClient c = new MqttClient(mqttUrl(s_a), "probe", new MemoryPersistence());
        c.connect();
        c.subscribe("p/#", 1, (topic, message) -> got.countDown());
        // Publishes on B every 250 ms until the probe on A gets a message. After 40 attempts,
        // about 10 s, the assertion fails.
        for (int i = 0; !got.await(250, TimeUnit.MILLISECONDS); i++)
        {
            assertTrue("B does not send p/ to A", i < 40);
            publish(s_b, "p/a", "probe");
        }
        c.disconnect();
    }

    @Test
    public void job1ADurableLeftOnAGetsOnBWhatWasPublishedOnBothOnce() throws Exception
    {
        // Both durables are made on A with no holder, and B must show them in its store before any
        // message is sent.
        durable("s1", "x/#", s_a);
        durable("s2", "y/#", s_a);
        assertTrue(knows(s_b, "s1", true));
        assertTrue(knows(s_b, "s2", true));
        awaitSubjectsAtB();
        // m1 and m3 are published on A and m2 on B, all before any holder exists, so all three
        // must wait in the durable.
        publish(s_a, "x/a", "m1");
        publish(s_b, "x/b", "m2");
        publish(s_a, "x/a", "m3");
        // Taking s1 on B must deliver the three in publication order and then nothing, so no
        // message arrives twice.
        s_first = connect("s1", s_b, s_received, s_firstLost);
        s_first.subscribe("x/#", 1);
        for (String text : new String[] {"m1", "m2", "m3"})
            assertEquals(text, s_received.poll(10, TimeUnit.SECONDS));
        assertNull(s_received.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void job1BWhatIsPublishedOnAAfterATakeOnBReachesIt() throws Exception
    {
        durable("s5", "v/#", s_a);
        assertTrue(knows(s_b, "s5", true));
        // m4 is stored before the take on B. m5 is published on A after the take and must still
        // reach the holder on B.
        publish(s_a, "v/a", "m4");
        BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        MqttClient c = connect("s5", s_b, received, null);
        c.subscribe("v/#", 1);
        assertEquals("m4", received.poll(10, TimeUnit.SECONDS));
        publish(s_a, "v/a", "m5");
        assertEquals("m5", received.poll(10, TimeUnit.SECONDS));
        assertNull(received.poll(1, TimeUnit.SECONDS));
        c.disconnect();
    }

    @Test
    public void job2BAResumedHolderOnAIsDroppedByATakeOnB() throws Exception
    {
        durable("s6", "u/#", s_a);
        assertTrue(knows(s_b, "s6", true));
        CountDownLatch lost = new CountDownLatch(1);
        // s6 is resumed on A with its loss watched. Connecting the same id on B must drop the
        // session on A within 10 s.
        connect("s6", s_a, new LinkedBlockingQueue<String>(), lost).subscribe("u/#", 1);
        BlockingQueue<String> onB = new LinkedBlockingQueue<String>();
        MqttClient c = connect("s6", s_b, onB, null);
        c.subscribe("u/#", 1);
        assertTrue("the holder on A was not dropped", lost.await(10, TimeUnit.SECONDS));
        publish(s_a, "u/a", "m6");
        publish(s_b, "u/b", "m7");
        // After the drop, one message from each broker must reach the holder on B, each exactly
        // once.
        assertEquals("m6", onB.poll(10, TimeUnit.SECONDS));
        assertEquals("m7", onB.poll(10, TimeUnit.SECONDS));
        assertNull(onB.poll(1, TimeUnit.SECONDS));
        c.disconnect();
    }

    @Test
    public void job2TheSameClientOnAnotherBrokerDropsTheFirst() throws Exception
    {
        BlockingQueue<String> second = new LinkedBlockingQueue<String>();
        // s1, still held on B since job1A, is now taken on A. The B session must be lost, and a
        // message published on B then goes only to the new holder.
        MqttClient c = connect("s1", s_a, second, null);
        c.subscribe("x/#", 1);
        assertTrue("the first connection was not dropped", s_firstLost.await(10, TimeUnit.SECONDS));
        publish(s_b, "x/b", "m4");
        assertEquals("m4", second.poll(10, TimeUnit.SECONDS));
        // The first session's queue must stay empty.
        assertNull(s_received.poll(500, TimeUnit.MILLISECONDS));
        assertNull(second.poll(1, TimeUnit.SECONDS));
        c.disconnect();
    }

    @Test
    public void job3AnUnsubscribeOnBEndsTheDurableOnA() throws Exception
    {
        // Unsubscribing s1 through B must remove it from both stores. knows(.., false) returns
        // false once the id is gone from the file.
        MqttClient c = connect("s1", s_b, new LinkedBlockingQueue<String>(), null);
        c.unsubscribe("x/#");
        c.disconnect();
        assertFalse(knows(s_b, "s1", false));
        assertFalse(knows(s_a, "s1", false));
    }

    @Test
    public void job4BRestartedKnowsTheDurablesMadeAndDeletedMeanwhile() throws Exception
    {
        // While B is down, s3 is made and s2 is unsubscribed on A. After B restarts on the same
        // data directory and reconnects, its store must hold s3 and no longer s2.
        s_bProcess.kill();
        durable("s3", "z/#", s_a);
        MqttClient c = connect("s2", s_a, new LinkedBlockingQueue<String>(), null);
        c.unsubscribe("y/#");
        c.disconnect();
        assertFalse(knows(s_a, "s2", false));
        s_bProcess = new BrokerProcess(s_dir, "b", s_b);
        s_bProcess.awaitLine(0, "Neighbor BrokerA of collective Collective1 connected");
        assertTrue(knows(s_b, "s3", true));
        assertFalse(knows(s_b, "s2", false));
    }

    @Test
    public void job5ATopicSubscriptionTakesWhatItsSelectorSelectsAndADurablesIsTheSameOnB() throws Exception
    {
        SessionConfig.IN_BROKER = false;
        BlockingQueue<Envelope> received = new LinkedBlockingQueue<Envelope>();
        // The wire client C1 connects to A's TCP acceptor, and its messages land in received.
        Connection c = ClientWireTest.client(s_a.getProperty("tcp.ACCEPTOR_URL"), "C1", received, true);
        try
        {
            // A selector ending at the operator must be refused with EGeneralException.
            c.getDefaultSession().submitJMSSubscription(new Subject("p.#"), new Label(), "JMSPriority >", false, false, 4, false);
            fail("an invalid selector was taken");
        }
        catch (EGeneralException expected)
        {
        }
        // With the selector JMSPriority > 5, only the message at priority 9 of the two published
        // below may arrive.
        c.getDefaultSession().submitJMSSubscription(new Subject("p.#"), new Label(), "JMSPriority > 5", false, false, 4, true);
        for (int priority : new int[] {1, 9})
        {
            Message msg = new Message("p.x");
            msg.setBody(("at " + priority).getBytes());
            Label label = new Label();
            label.setPriority(priority);
            c.getDefaultSession().publishMs(new Envelope(msg, label), 0, true, null);
        }
        assertEquals("at 9", new String(received.poll(10, TimeUnit.SECONDS).getMessage().getBody()));
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        // B's store must come to contain the selector text within about 10 s, which shows that the
        // durable reached B with its selector.
        File durables = new File(s_b.getProperty("DATA_DIR"), "durables");
        for (int i = 0; !new String(Files.readAllBytes(durables.toPath()), StandardCharsets.ISO_8859_1).contains("JMSPriority > 5"); i++)
        {
            assertTrue("B does not keep the durable's selector", i < 100);
            Thread.sleep(100);
        }
        c.disconnect(false);
    }

    @Test
    public void neighborStoppedGetsAgainWhatItDidNotAcknowledgeWhenItIsBack() throws Exception
    {
        BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        MqttClient c = connect("s4", s_b, received, null);
        c.subscribe("w/#", 1);
        // Publishes on A every 500 ms until B's subscriber gets one, at most 20 tries. Extra
        // copies of before may still be in flight afterwards.
        for (int i = 0; received.poll(500, TimeUnit.MILLISECONDS) == null; i++)
        {
            assertTrue("A does not send w/ to B", i < 20);
            publish(s_a, "w/a", "before");
        }
        c.disconnect();
        received.clear();
        // SIGSTOP freezes B without closing its sockets, so A can send w1 to w3 that B never
        // acknowledges.
        new ProcessBuilder("kill", "-STOP", String.valueOf(s_bProcess.m_process.pid())).start().waitFor();
        for (String text : new String[] {"w1", "w2", "w3"})
            publish(s_a, "w/a", text);
        Thread.sleep(1000); // A sends them on to B, which does not acknowledge them; nothing here tells when
        // B is killed and started again on the same data directory. A must send the three again
        // once the neighbors reconnect.
        s_bProcess.kill();
        s_bProcess = new BrokerProcess(s_dir, "b", s_b);
        s_bProcess.awaitLine(0, "Neighbor BrokerA of collective Collective1 connected");
        c = connect("s4", s_b, received, null);
        c.subscribe("w/#", 1);
        for (String text : new String[] {"w1", "w2", "w3"})
        {
            String got;
            // Leftover before messages are skipped. Then w1, w2 and w3 must follow in order, with
            // nothing after them.
            while ("before".equals(got = received.poll(10, TimeUnit.SECONDS)))
                ; // one more published while the first was on its way
            assertEquals(text, got);
        }
        assertNull(received.poll(1, TimeUnit.SECONDS));
        c.disconnect();
    }
}
