/*
 * Runs two routing nodes on free ports, Node2 as a child process and Node1 in this JVM. It checks
 * that a Node1 subscription to gs.a draws Node2's gs.a messages across subscribe and unsubscribe,
 * a Node2 restart, console delete and reconcile, and stale requests. The tests run in name order
 * and share the static nodes, clients and subscription, so each starts from the state the previous
 * one left. An observer on Node1 subscribed to # fills s_seen, which seen and assertArrives read,
 * while the subscriber's own deliveries go to s_received.
 */
package progress.message.broker.gs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.bradetec.mf.container.Launcher;
import com.bradetec.mq.components.BrokerComponent;

import progress.message.gr.RoutingTest;
import progress.message.zclient.BrokerProcess;
import progress.message.zclient.ClientWireTest;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.Subject;
import progress.message.zclient.Subscription;

/**
 * The routing nodes of the shipped settings files, with free ports, Node1
 * (whose rule sends the subscriptions to gs.# to Node2) in this JVM and
 * Node2 a process of its own: a subscriber on Node1 to gs.a gets what is
 * published on Node2, as long as it is subscribed, also after Node2 starts
 * again; the console's delete and reconcile; an old subscribe is dropped.
 * A subscriber on Node1 to # (no rule covers it) sees what comes from Node2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GlobalSubscriptionTest
{
    /**
     * Root of both nodes' data directories. Node2 keeps its node2 directory across its restart,
     * since startNode2 reuses the same settings.
     */
    private static File s_dir;
    /**
     * Kept so startNode2 can start Node2 again with the same ports and data directory.
     */
    private static Properties s_node2;
    private static BrokerProcess s_node2Process;
    private static BrokerComponent s_node1;
    private static Connection s_subscriber;
    private static Subscription s_subscription;
    /**
     * Replaced each time Node2 starts and connected to Node2's tcp acceptor.
     */
    private static Connection s_publisher;
    private static final BlockingQueue<Envelope> s_received = new LinkedBlockingQueue<Envelope>();
    private static final BlockingQueue<Envelope> s_seen = new LinkedBlockingQueue<Envelope>();

    @BeforeClass
    public static void startNodes() throws Exception
    {
        s_dir = Files.createTempDirectory("gs").toFile();
        // Node1's port is chosen before Node2 starts, because Node2's settings must already name
        // Node1's URL.
        String node1Url = "tcp://127.0.0.1:" + BrokerProcess.freePort();
        s_node2 = RoutingTest.settings("routing-node2");
        s_node2.setProperty("tcp.ACCEPTOR_URL", "tcp://127.0.0.1:" + BrokerProcess.freePort());
        s_node2.setProperty("mqtt.ACCEPTOR_URL", "mqtt://127.0.0.1:" + BrokerProcess.freePort());
        s_node2.setProperty("DATA_DIR", new File(s_dir, "node2").getPath());
        s_node2.setProperty("Node1.CONNECTION_URLS", node1Url);
        startNode2();

        Properties node1 = RoutingTest.settings("routing-node1");
        node1.setProperty("tcp.ACCEPTOR_URL", node1Url);
        node1.setProperty("mqtt.ACCEPTOR_URL", "mqtt://127.0.0.1:0");
        node1.setProperty("DATA_DIR", new File(s_dir, "node1").getPath());
        node1.setProperty("Node2.CONNECTION_URLS", s_node2.getProperty("tcp.ACCEPTOR_URL"));
        s_node1 = new BrokerComponent();
        s_node1.init(Launcher.createContext(node1));
        s_node1.start();
        // Subscribed to #, so it sees every message that reaches Node1; seen filters these down to
        // gs.a.
        Connection observer = ClientWireTest.client(node1Url, "O", s_seen, true);
        observer.getDefaultSession().submitJMSSubscription(new Subject("#"), new Label(), null, false, false, 4, false);
        // Connected now, but subscribed only by the tests themselves.
        s_subscriber = ClientWireTest.client(node1Url, "S", s_received, true);
    }

    @AfterClass
    public static void stopNodes() throws Exception
    {
        // Null when startNodes failed before Node1 was built.
        if (s_node1 != null)
            s_node1.stop();
        BrokerProcess.killAll();
    }

    private static void startNode2() throws Exception
    {
        s_node2Process = new BrokerProcess(s_dir, "node2", s_node2);
        // Blocks until Node2's output shows STANDALONE, so the publisher connects to a started
        // broker.
        s_node2Process.await(0, "STANDALONE");
        s_publisher = ClientWireTest.client(s_node2.getProperty("tcp.ACCEPTOR_URL"), "P", new LinkedBlockingQueue<Envelope>(), true);
    }

    private static void publish(String subject, byte[] body)
    {
        Message m = new Message(subject);
        m.setBody(body);
        s_publisher.getDefaultSession().publish(m, 0, false);
    }

    /** The next message to gs.a that Node1 sees within ms (the others aside), or null. */
    private static Envelope seen(long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        // Each poll waits only for what is left of the deadline, and messages on other subjects
        // are dropped. Once the time is up, poll returns null at once.
        for (Envelope e; (e = s_seen.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
        {
            if (e.getMessage().getSubject().getSubjectString().equals("gs.a"))
                return e;
        }
        return null;
    }

    /** Publishes to gs.a on Node2 until Node1 sees it; what came is the text's. */
    private static void assertArrives(String text) throws Exception
    {
        Envelope e = null;
        // Up to 60 rounds of 250 ms, about 15 s, publishing afresh each round until Node1 sees a
        // gs.a message.
        for (int i = 0; i < 60 && e == null; i++)
        {
            publish("gs.a", text.getBytes());
            e = seen(250);
        }
        assertNotNull("nothing from Node2", e);
        // Late copies from earlier rounds could still arrive; waiting 500 ms and then clearing
        // keeps them out of the next check.
        Thread.sleep(500);
        s_seen.clear();
        // Every round sent the same text, so the first message to arrive must carry it.
        assertEquals(text, new String(e.getMessage().getBody()));
    }

    /** A while after the requests went, what is published to gs.a on Node2 does not reach Node1. */
    private static void assertNothingArrives() throws Exception
    {
        // Gives the unsubscribe or delete a second to take effect; then a single publish must stay
        // unseen for 1.5 s.
        Thread.sleep(1000);
        s_seen.clear();
        publish("gs.a", "none".getBytes());
        assertNull(seen(1500));
    }

    private static byte[] request(int op, long count) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The clock's count orders the requests: test d sends counts 2, 1 and 3 for the same
        // Node1, Broker1 and gs.a.
        new GSRequest(op, "Node1", "Broker1", "", "gs.a", new String[0], new GSVirtualClock(Long.MAX_VALUE, count)).serialize(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Test
    public void a_subscribeThenUnsubscribe() throws Exception
    {
        s_subscription = s_subscriber.getDefaultSession().submitJMSSubscription(new Subject("gs.a"), new Label(), null, false, false, 4, false);
        assertArrives("m1");
        // The subscriber itself receives m1, not only the observer.
        assertEquals("m1", new String(s_received.poll(5, TimeUnit.SECONDS).getMessage().getBody()));
        s_subscriber.getDefaultSession().unsubscribe(s_subscription);
        assertNothingArrives();
    }

    @Test
    public void b_reconcileAfterNode2Restarts() throws Exception
    {
        s_subscription = s_subscriber.getDefaultSession().submitJMSSubscription(new Subject("gs.a"), new Label(), null, false, false, 4, false);
        assertArrives("m2");
        // Node2 is killed and started again from the same data directory; m3 arriving shows that
        // Node1's subscription holds on the new Node2 process.
        s_node2Process.kill();
        startNode2();
        assertArrives("m3");
    }

    @Test
    public void c_adminDeleteAndReconcile() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The delete payload is three UTF strings, node, broker and subject, published on Node2
        // under the transport prefix.
        out.writeUTF("Node1");
        out.writeUTF("Broker1");
        out.writeUTF("gs.a");
        publish(GSTransport.PREFIX + "globalAdminDelete", bytes.toByteArray());
        assertNothingArrives();
        // Reset so the reconcile payload holds only the list; out still writes into bytes.
        bytes.reset();
        // Reconcile lists gs.a with a clock of count 0 for Node1's Broker1, after which gs.a
        // arrives again.
        GSManager.writeList(out, "Node1", "Broker1", Collections.singletonMap("gs.a", new GSVirtualClock(Long.MAX_VALUE, 0)));
        publish(GSTransport.PREFIX + "globalAdminReconcile", bytes.toByteArray());
        assertArrives("m4");
    }

    @Test
    public void d_olderSubscribeThanAppliedUnsubscribeDropped() throws Exception
    {
        // The unsubscribe with count 2 is applied first. The subscribe with count 1 is older and
        // is dropped, while the one with count 3 is newer and restores delivery.
        publish(GSTransport.PREFIX + "globalUnsubscribe", request(GSRequest.UNSUBSCRIBE, 2));
        publish(GSTransport.PREFIX + "globalSubscribe", request(GSRequest.SUBSCRIBE, 1));
        assertNothingArrives();
        publish(GSTransport.PREFIX + "globalSubscribe", request(GSRequest.SUBSCRIBE, 3));
        assertArrives("m5");
    }

    @Test
    public void e_rulesLoadedFromAStream() throws Exception
    {
        GSPropagationRuleList saved = new GSPropagationRuleList();
        saved.addRule("gs.a", "Node2", null);
        saved.addRule("gs.b", "#", null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Round trip through a byte stream. The loaded list still accepts a further rule, giving
        // three, of which exactly one is reported as a wildcard rule.
        saved.serialize(new DataOutputStream(bytes));
        GSPropagationRuleList loaded = new GSPropagationRuleList();
        loaded.unserialize(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        loaded.addRule("gs.c", "Node2", null);
        assertEquals(3, loaded.getRules().size());
        assertEquals(1, loaded.findWildCardRules().size());
    }
}
