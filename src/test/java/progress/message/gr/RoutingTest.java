/*
 * Tests message routing between two nodes. Node1 runs as a BrokerComponent inside the test JVM, so
 * its routing queue and remote-broker state can be read directly through AgentRegistrar. Node2
 * runs as a BrokerProcess, and the tests wait for lines in its output. startNodes loads the
 * shipped settings, points every acceptor and connection URL at a free local port and a temp data
 * directory, and has Node2 report STANDALONE before Node1 is created. The jobs share the static
 * nodes and the sender connection; job5 kills Node2 and puts a replicated pair in its place, with
 * the primary on Node2's URL.
 */
package progress.message.gr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.bradetec.mf.container.Launcher;
import com.bradetec.mq.components.BrokerComponent;

import progress.message.broker.AgentQueueProcessor;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.IQueueInfo;
import progress.message.broker.PublishLimiterNotify;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.zclient.BrokerProcess;
import progress.message.zclient.ClientWireTest;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.QueueTest;

/**
 * The routing nodes of the shipped settings files, with free ports: Node1
 * in this JVM, Node2 a process of its own, started again as each job needs,
 * and at the end the replicated pair of the shipped files as Node2. The
 * jobs run in order, each going on from where the one before left them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoutingTest
{
    /**
     * Temp directory under which each node gets its own DATA_DIR; it is also handed to every
     * BrokerProcess.
     */
    private static File s_dir;
    /**
     * Node2's base settings with the free ports filled in; restartNode2 clones this, so changes
     * made for one job do not carry into later jobs.
     */
    private static Properties s_node2;
    /**
     * The Node2 process now running; it is replaced on each restart, so later kills reach the
     * current process.
     */
    private static BrokerProcess s_node2Process;
    private static BrokerComponent s_node1;
    /**
     * Kept so that job6 can stop Node1 and start it again with the same settings.
     */
    private static Properties s_node1Settings;
    private static String s_node1Url;
    private static String s_node2Url;
    /**
     * Node1 client used by every send(String, String...) call; it is opened once in startNodes.
     */
    private static Connection s_sender;

    public static Properties settings(String file) throws IOException
    {
        // The path is relative to the working directory, so the tests must run from the project
        // root; an absent file throws FileNotFoundException.
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("src/main/resources/" + file + ".properties"))
        {
            p.load(in);
        }
        return p;
    }

    @BeforeClass
    public static void startNodes() throws Exception
    {
        s_dir = Files.createTempDirectory("routing").toFile();
        // Both URLs are fixed before either node starts, because each node's settings name the
        // other's URL.
        s_node1Url = "tcp://127.0.0.1:" + BrokerProcess.freePort();
        s_node2Url = "tcp://127.0.0.1:" + BrokerProcess.freePort();
        s_node2 = settings("routing-node2");
        s_node2.setProperty("tcp.ACCEPTOR_URL", s_node2Url);
        s_node2.setProperty("mqtt.ACCEPTOR_URL", "mqtt://127.0.0.1:" + BrokerProcess.freePort());
        s_node2.setProperty("DATA_DIR", new File(s_dir, "node2").getPath());
        // Node2 reaches back to Node1 under the name Node1.
        s_node2.setProperty("Node1.CONNECTION_URLS", s_node1Url);
        s_node2Process = startNode2(s_node2);

        Properties node1 = settings("routing-node1");
        node1.setProperty("tcp.ACCEPTOR_URL", s_node1Url);
        // Port 0 leaves the choice to the operating system; no test here uses Node1's MQTT
        // acceptor.
        node1.setProperty("mqtt.ACCEPTOR_URL", "mqtt://127.0.0.1:0");
        node1.setProperty("DATA_DIR", new File(s_dir, "node1").getPath());
        node1.setProperty("Node2.CONNECTION_URLS", s_node2Url);
        // a routing connection to Node2's broker under another node's name
        node1.setProperty("ROUTING_CONNECTIONS", "Node2,Node3");
        // Node3 points at Node2's broker and logs in as user Node1; job4's first case sends to
        // Node3::SampleQ and expects the message to go dead.
        node1.setProperty("Node3.CONNECTION_URLS", s_node2Url);
        node1.setProperty("Node3.USER_NAME", "Node1");
        s_node1Settings = node1;
        startNode1();
        // The sender is created only after Node1 has started, since it connects to Node1's
        // acceptor.
        s_sender = ClientWireTest.client(s_node1Url, "S", new LinkedBlockingQueue<Envelope>(), true);
    }

    @AfterClass
    public static void stopNodes() throws Exception
    {
        // s_node1 stays null only if startNodes failed before Node1 was created; killAll handles
        // the Node2 and pair processes.
        if (s_node1 != null)
            s_node1.stop();
        BrokerProcess.killAll();
    }

    private static void startNode1() throws Exception
    {
        // A fresh BrokerComponent each time: init, with a context built from s_node1Settings, has
        // to come before start.
        s_node1 = new BrokerComponent();
        s_node1.init(Launcher.createContext(s_node1Settings));
        s_node1.start();
    }

    private static BrokerProcess startNode2(Properties settings) throws Exception
    {
        BrokerProcess node2 = new BrokerProcess(s_dir, "node2", settings);
        // Waits for the STANDALONE state, searching the process output from its first line.
        node2.await(0, "STANDALONE");
        return node2;
    }

    /** Node2 again, with changes to its settings. */
    private static void restartNode2(String... changes) throws Exception
    {
        // Changes come as key, value pairs, so restartNode2("ENABLE_ROUTING", "false") sets one
        // key; with no changes, Node2 just restarts on its base settings.
        s_node2Process.kill();
        // Cloning leaves s_node2 unchanged, so each restart begins again from the base settings.
        Properties p = (Properties) s_node2.clone();
        for (int i = 0; i < changes.length; i += 2)
            p.setProperty(changes[i], changes[i + 1]);
        s_node2Process = startNode2(p);
    }

    /** Sends each text from Node1 to the queue, guaranteed and persistent. */
    private static void send(String queue, String... texts)
    {
        for (int i = 0; i < texts.length; i++)
        {
            // Each text becomes its own message, sent one after another, so the queue receives
            // them in the order given.
            Message msg = new Message("$Q." + queue);
            msg.setBody(texts[i].getBytes());
            Label label = new Label();
            label.setPersistent(true);
            s_sender.getDefaultSession().publishMs(new Envelope(msg, label), 0, true, null);
        }
    }

    /** A receiver of the queue at url, which asks for count messages; they go to received. */
    private static Connection receiver(String url, String queue, int count, BlockingQueue<Envelope> received)
    {
        Connection c = ClientWireTest.client(url, "R", received, true);
        c.getDefaultSession().openQueueReceiver(queue, null);
        c.getDefaultSession().getQueueMessages(queue, (short) 1, count);
        return c;
    }

    /** Asserts that the queue SampleQ at url holds the texts, in their order, and nothing more. */
    private static void assertReceived(String url, String... texts) throws Exception
    {
        BlockingQueue<Envelope> received = new LinkedBlockingQueue<Envelope>();
        // One more message is asked for than expected, so a duplicate or an extra message would be
        // delivered and then caught by the final poll.
        Connection c = receiver(url, "SampleQ", texts.length + 1, received);
        for (int i = 0; i < texts.length; i++)
        {
            Envelope e = received.poll(20, TimeUnit.SECONDS);
            // A missing message compares null with the expected text, so the failure names the
            // absent text instead of throwing.
            assertEquals(texts[i], e == null ? null : new String(e.getMessage().getBody()));
        }
        // Nothing may arrive within half a second after the expected texts.
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        c.disconnect(false);
    }

    /** How many messages Node1's pending queue for Node2 holds. */
    private static int pending()
    {
        // Reads Node1's routing queue through the in-JVM registrar; when there is no pending queue
        // for Node2, the count is zero.
        IQueueInfo info = AgentRegistrar.getAgentRegistrar().getQueueProc().getRoutingQueue().getPendingQueueData("Node2");
        return info == null ? 0 : info.getTotalEnqueued();
    }

    private static void awaitPending(int count) throws InterruptedException
    {
        // Polls up to 200 times at 50 ms, about 10 seconds, then asserts against a fresh reading.
        for (int i = 0; i < 200 && pending() != count; i++)
            Thread.sleep(50);
        assertEquals(count, pending());
    }

    private static String[] numbers(int count)
    {
        // For example, numbers(3) gives "1", "2", "3".
        String[] texts = new String[count];
        for (int i = 0; i < count; i++)
            texts[i] = String.valueOf(i + 1);
        return texts;
    }

    @Test
    public void job1AMessageToAQueueOfNode2Arrives() throws Exception
    {
        send("Node2::SampleQ", "hello");
        assertReceived(s_node2Url, "hello");
        s_node2Process.awaitLine(0, "Routing connection from node Node1, broker Broker1");
        // Node1's own side must also show the link to Node2 as connected.
        assertTrue(AgentRegistrar.getAgentRegistrar().getRouterManager().getRemoteBroker("Node2").isConnected());
    }

    @Test
    public void job1BTheClientsBlockedOnAPendingQueueThatIsGoneAreToldAllTheSame() throws Exception
    {
        // Asks Node1's routing queue to delete the pending queue of a node named Gone, which no
        // job here creates, and expects true.
        assertTrue(AgentRegistrar.getAgentRegistrar().getQueueProc().getRoutingQueue()
                   .checkDeletePendingIfEmpty("Gone", new PublishLimiterNotify(new Object()), true));
    }

    @Test
    public void job2WhileNode2IsDownTheMessagesWaitAndThenArriveInOrderOnce() throws Exception
    {
        // With Node2 down, the five messages must collect in Node1's pending queue for Node2.
        s_node2Process.kill();
        send("Node2::SampleQ", "m1", "m2", "m3", "m4", "m5");
        awaitPending(5);
        s_node2Process = startNode2(s_node2);
        assertReceived(s_node2Url, "m1", "m2", "m3", "m4", "m5");
        // Once the messages are delivered, the pending queue must drain to zero.
        awaitPending(0);
    }

    @Test
    public void job3Node2KilledWhileNode1SendsGetsEachMessageOnce() throws Exception
    {
        final String[] texts = numbers(300);
        final AtomicInteger sent = new AtomicInteger();
        Thread sender = new Thread(() -> {
            for (int i = 0; i < texts.length; i++)
            {
                send("Node2::SampleQ", texts[i]);
                // The count is raised after each send, so the kill below comes mid-stream, after
                // at least 100 of the 300 were sent.
                sent.incrementAndGet();
            }
        });
        sender.start();
        while (sent.get() < 100)
            Thread.sleep(5);
        s_node2Process.kill();
        // join waits until all 300 sends to Node1 have returned, including those made after Node2
        // died.
        sender.join();
        s_node2Process = startNode2(s_node2);
        // All 300 must arrive in order and exactly once; a message lost or doubled around the kill
        // fails here.
        assertReceived(s_node2Url, texts);

        // the node drops a message in doubt that it received last, and takes one it did not
        RemoteBroker rb = (RemoteBroker) AgentRegistrar.getAgentRegistrar().getRouterManager().getRemoteBroker("Node2");
        // Tracking numbers for the three hand-built messages: x and y share this one, and z uses
        // the next one.
        long tracking = Long.MAX_VALUE / 2;
        send(rb, "x", tracking, false);
        // y repeats x's tracking number and is marked in doubt, so it is the message expected to
        // be dropped; z is also in doubt but carries tracking + 1, so it is kept.
        send(rb, "y", tracking, true);
        send(rb, "z", tracking + 1, true);
        assertReceived(s_node2Url, "x", "z");
    }

    /**
     * Builds a guaranteed queue message directly through MgramFactory with the given tracking
     * number and hands it to Node1's RemoteBroker for Node2, bypassing the sender connection;
     * inDoubt is passed to setSuccessor.
     */
    private static void send(RemoteBroker rb, String text, long tracking, boolean inDoubt)
    {
        Message msg = new Message("$Q.Node2::SampleQ");
        msg.setBody(text.getBytes());
        Label label = new Label();
        label.setGuaranteed(true);
        IMgram m = MgramFactory.getMgramFactory().buildQueueMessage(MgramFactory.getMgramFactory().buildMessage(0, 0, new Envelope(msg, label)),
                                                                    "Node2::SampleQ", tracking);
        m.setSuccessor(inDoubt);
        rb.send(m);
        rb.clearInDoubt(m);
    }

    @Test
    public void job4RefusedConversionsSendThePendingMessagesToTheDeadMessageQueue() throws Exception
    {
        BlockingQueue<Envelope> dead = new LinkedBlockingQueue<Envelope>();
        // Listens on Node1's dead message queue for the four refused messages of this job, r1 to
        // r4.
        Connection d = receiver(s_node1Url, QueueTest.dmqName(), 4, dead);

        // a BEGIN naming another node
        send("Node3::SampleQ", "r1");
        assertDead(dead, "r1");
        // routing not enabled, without security
        restartNode2("ENABLE_ROUTING", "false");
        send("Node2::SampleQ", "r2");
        assertDead(dead, "r2");
        // The new process's output is searched from its first line.
        s_node2Process.awaitLine(0, "routing connection from node Node1, broker Broker1, refused: routing is not enabled");
        // with security, a routing user without permission for the node
        restartNode2("ENABLE_SECURITY", "true", "USERS", "node1-user", "node1-user.USER_NAME", "Node1", "node1-user.PASSWORD",
                     "node-secret", "ACLS", "node1-all", "node1-all.PRINCIPAL", "Node1", "node1-all.RESOURCE_TYPE", "topic",
                     "node1-all.RESOURCE_NAME", "#", "node1-all.GRANT", "Publish,Guaranteed");
        send("Node2::SampleQ", "r3");
        assertDead(dead, "r3");
        // another node password: the challenge fails
        restartNode2("Node1.USER_PASSWORD", "another-secret");
        send("Node2::SampleQ", "r4");
        assertDead(dead, "r4");
        d.disconnect(false);
    }

    private static void assertDead(BlockingQueue<Envelope> dead, String text) throws Exception
    {
        // Up to 30 seconds per message; every kind of refusal must carry the reason code
        // UNDELIVERED_NO_ROUTE.
        Envelope e = dead.poll(30, TimeUnit.SECONDS);
        assertEquals(text, e == null ? null : new String(e.getMessage().getBody()));
        assertEquals(RemoteBrokerHelper.UNDELIVERED_NO_ROUTE, e.getMessage().getProperties().get(AgentQueueProcessor.UNDELIVERED_REASON_CODE));
    }

    @Test
    public void job5Node2AsAReplicatedPairTheBackupTakesThePendingMessages() throws Exception
    {
        // The primary takes Node2's URL, so Node1's Node2.CONNECTION_URLS setting needs no change.
        s_node2Process.kill();
        String backupUrl = "tcp://127.0.0.1:" + BrokerProcess.freePort();
        // Replication ports, written into both members' settings.
        String[] ports = {String.valueOf(BrokerProcess.freePort()), String.valueOf(BrokerProcess.freePort())};
        BrokerProcess[] pair = new BrokerProcess[2];
        for (int i = 0; i < 2; i++)
        {
            boolean primary = i == 0;
            Properties p = settings(primary ? "ft-primary" : "ft-backup");
            p.setProperty("tcp.ACCEPTOR_URL", primary ? s_node2Url : backupUrl);
            // Each member's peer_tcp.ACCEPTOR_URL is set to the other member's tcp URL.
            p.setProperty("peer_tcp.ACCEPTOR_URL", primary ? backupUrl : s_node2Url);
            p.setProperty("mqtt.ACCEPTOR_URL", "mqtt://127.0.0.1:" + BrokerProcess.freePort());
            p.setProperty("repl1.PRIMARY_PORT", ports[0]);
            p.setProperty("repl1.BACKUP_PORT", ports[1]);
            p.setProperty("DATA_DIR", new File(s_dir, "ft" + i).getPath());
            p.setProperty("TXN_FILE_PATH", new File(s_dir, "ft" + i + "-txn").getPath());
            // Node2's routing identity, its queues and its link to Node1 are copied into both
            // files, so the pair answers as Node2.
            for (String key : new String[] {"ROUTING_NODE_NAME", "ENABLE_ROUTING", "QUEUES", "ROUTING_CONNECTIONS", "Node1.CONNECTION_URLS",
                                            "Node1.USER_NAME", "Node1.USER_PASSWORD"})
                p.setProperty(key, s_node2.getProperty(key));
            pair[i] = new BrokerProcess(s_dir, primary ? "primary" : "backup", p);
        }
        // The primary must be ACTIVE and the backup STANDBY before any message is routed.
        pair[0].await(0, "ACTIVE");
        pair[1].await(0, "STANDBY");
        send("Node2::SampleQ", "f1");
        pair[0].awaitLine(0, "Routing connection from node Node1");
        // An empty pending queue shows that f1 reached the primary before it is killed.
        awaitPending(0);
        pair[0].kill();
        // f2 and f3 are sent after the primary is gone; together with f1 they must be found at the
        // backup once it is ACTIVE.
        send("Node2::SampleQ", "f2", "f3");
        pair[1].await(0, "ACTIVE");
        assertReceived(backupUrl, "f1", "f2", "f3");
    }

    /** How often text comes from Node1's dead message queue, to a receiver that acknowledges none, until none came for 2 seconds. */
    private static int deadCount(String text) throws Exception
    {
        BlockingQueue<Envelope> dead = new LinkedBlockingQueue<Envelope>();
        // Since nothing is acknowledged, the messages stay in the dead queue, and a later call
        // counts them again; job6 relies on this.
        Connection d = ClientWireTest.client(s_node1Url, "R", dead, false);
        d.getDefaultSession().openQueueReceiver(QueueTest.dmqName(), null);
        d.getDefaultSession().getQueueMessages(QueueTest.dmqName(), (short) 1, 100);
        int count = 0;
        // Stops at the first gap of 2 seconds; other texts in the dead queue are read but not
        // counted.
        for (Envelope e; (e = dead.poll(2, TimeUnit.SECONDS)) != null; )
            count += text.equals(new String(e.getMessage().getBody())) ? 1 : 0;
        d.disconnect(false);
        return count;
    }

    @Test
    public void job6AMessageNode2RefusesIsDeadOnceAndNotRoutedAgainAtTheNextStart() throws Exception
    {
        // Node2 starts again on its base settings at Node2's URL.
        restartNode2();
        send("Node2::NoSuchQ", "n1");
        // Node2 refuses n1, which must then show up exactly once in Node1's dead queue.
        assertEquals(1, deadCount("n1"));
        s_node1.stop();
        startNode1();
        // After Node1 restarts, its routing queue must be empty and n1 must still be dead just
        // once, so the refused message is neither routed again nor duplicated on recovery.
        assertEquals(0, AgentRegistrar.getAgentRegistrar().getQueueProc().getRoutingQueue().getTotalEnqueued());
        assertEquals(1, deadCount("n1"));
    }
}
