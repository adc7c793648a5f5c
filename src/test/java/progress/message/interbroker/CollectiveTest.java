/*
 * Tests a collective of brokers A, B and C. Each runs as a BrokerProcess, with settings loaded
 * from the shipped collective-*.properties files and pointed at free local ports. startBrokers
 * starts only A and B; C starts in job3 and is joined to the collective, moved and removed by
 * rewriting the settings files of the running brokers. Checks wait for output lines from a
 * remembered index, so each step matches only output written after it began, and they use
 * subscribers that must see each message exactly once.
 */
package progress.message.interbroker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import progress.message.client.Credentials;
import progress.message.zclient.BrokerProcess;
import progress.message.zclient.ClientWireTest;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.Subject;

/**
 * The brokers of the shipped collective files, each a process of its own
 * with free ports; the jobs run in order, each going on from where the one
 * before left them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CollectiveTest
{
    private static File s_dir;
    /**
     * Each broker's settings as last written; move and job3 edit them in place, and rewrite passes
     * them to the running broker.
     */
    private static Properties s_a;
    private static Properties s_b;
    private static Properties s_c;
    private static BrokerProcess s_aProcess;
    private static BrokerProcess s_bProcess;
    private static BrokerProcess s_cProcess;

    private static Properties settings(String name) throws IOException
    {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("src/main/resources/collective-" + name + ".properties"))
        {
            p.load(in);
        }
        // Each broker also gets an OS-chosen MQTT port and its own data directory under s_dir, so
        // s_dir must be set first.
        p.setProperty("mqtt.ACCEPTOR_URL", "mqtt://127.0.0.1:0");
        p.setProperty("DATA_DIR", new File(s_dir, name).getPath());
        return p;
    }

    private static String url(Properties p)
    {
        return p.getProperty("tcp.ACCEPTOR_URL");
    }

    /** Points the URL of broker, and its acceptor in its own file, at a free port. */
    private static void move(String broker, Properties own, Properties... others) throws IOException
    {
        // The new URL goes into the broker's own acceptor and its own <broker>.URL entry, and into
        // each other file passed; move("BrokerC", s_c) at startup updates only C's file.
        String url = "tcp://127.0.0.1:" + BrokerProcess.freePort();
        own.setProperty("tcp.ACCEPTOR_URL", url);
        own.setProperty(broker + ".URL", url);
        for (int i = 0; i < others.length; i++)
            others[i].setProperty(broker + ".URL", url);
    }

    /** Writes the settings of the running broker name, whole at once, as an editor saves them; it takes their changes. */
    private static void rewrite(String name, Properties p) throws IOException
    {
        // The file is written to a .tmp file and then renamed with ATOMIC_MOVE, so the broker
        // never reads a half-written file; the move throws if the file system cannot make it
        // atomically.
        File tmp = new File(s_dir, name + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp))
        {
            p.store(out, null);
        }
        Files.move(tmp.toPath(), new File(s_dir, name + ".properties").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    @BeforeClass
    public static void startBrokers() throws Exception
    {
        s_dir = Files.createTempDirectory("collective").toFile();
        s_a = settings("a");
        s_b = settings("b");
        s_c = settings("c");
        move("BrokerA", s_a, s_b, s_c);
        move("BrokerB", s_b, s_a, s_c);
        move("BrokerC", s_c);
        // Only A and B start here; C is started in job3.
        s_aProcess = new BrokerProcess(s_dir, "a", s_a);
        s_bProcess = new BrokerProcess(s_dir, "b", s_b);
    }

    @AfterClass
    public static void stopBrokers() throws Exception
    {
        BrokerProcess.killAll();
    }

    private static Connection subscriber(String url, BlockingQueue<Envelope> received)
    {
        Connection c = ClientWireTest.client(url, "S", received, true);
        // Subscribes to every subject under x, probes included; next() skips the probes.
        c.getDefaultSession().submitJMSSubscription(new Subject("x.#"), new Label(), null, false, false, 4, false);
        return c;
    }

    private static void publish(Connection c, String subject, String text)
    {
        Message msg = new Message();
        msg.setSubject(new Subject(subject));
        msg.setBody(text.getBytes());
        Label label = new Label();
        label.setPersistent(true);
        c.getDefaultSession().publishMs(new Envelope(msg, label), 0, true, null);
    }

    /** The next message but the probes (awaitSubscribed). */
    private static String next(BlockingQueue<Envelope> q, long ms) throws Exception
    {
        // The wait restarts after each skipped probe; the result reads like "x.y: from A", or null
        // if nothing but probes came.
        Envelope e;
        do
            e = q.poll(ms, TimeUnit.MILLISECONDS);
        while (e != null && e.getMessage().getSubject().getSubjectString().equals("x.probe"));
        return e == null ? null : e.getMessage().getSubject() + ": " + new String(e.getMessage().getBody());
    }

    /** Publishes probes on from until to's subscriber gets one, as the subscription reaches the neighbor. */
    private static void awaitSubscribed(Connection from, BlockingQueue<Envelope> to) throws Exception
    {
        // Up to 40 probes, 250 ms apart, about 10 seconds, stopping once the subscriber's queue
        // holds anything; probes published on one broker and arriving at the other show that the
        // subscription has crossed.
        for (int i = 0; i < 40 && to.isEmpty(); i++)
        {
            publish(from, "x.probe", "probe");
            Thread.sleep(250);
        }
        assertNotNull(to.poll(1, TimeUnit.SECONDS));
    }

    /** Each broker's subscriber gets what the other's clients publish, and its own broker's once. */
    private static void assertMessagesCross() throws Exception
    {
        BlockingQueue<Envelope> atA = new LinkedBlockingQueue<Envelope>();
        BlockingQueue<Envelope> atB = new LinkedBlockingQueue<Envelope>();
        Connection subA = subscriber(url(s_a), atA);
        Connection subB = subscriber(url(s_b), atB);
        Connection pubA = ClientWireTest.client(url(s_a), "P", new LinkedBlockingQueue<Envelope>(), true);
        Connection pubB = ClientWireTest.client(url(s_b), "P", new LinkedBlockingQueue<Envelope>(), true);
        awaitSubscribed(pubA, atB);
        awaitSubscribed(pubB, atA);
        // The probes from both directions are cleared, so only the test messages count.
        atA.clear();
        atB.clear();
        publish(pubA, "x.y", "from A");
        assertEquals("x.y: from A", next(atB, 5000));
        // A's own subscriber must also get A's message, once.
        assertEquals("x.y: from A", next(atA, 5000));
        publish(pubB, "x.z", "from B");
        assertEquals("x.z: from B", next(atA, 5000));
        assertEquals("x.z: from B", next(atB, 5000));
        assertNull(next(atA, 1000));
        // No wait is needed here, because the poll before it has already waited a second.
        assertNull(next(atB, 0));
        for (Connection c : new Connection[] {subA, subB, pubA, pubB})
            c.disconnect(false);
    }

    @Test
    public void job1NeighborsConnectAndMessagesCross() throws Exception
    {
        s_aProcess.awaitLine(0, "Neighbor BrokerB of collective Collective1 connected");
        s_bProcess.awaitLine(0, "Neighbor BrokerA of collective Collective1 connected");
        assertMessagesCross();
    }

    /** The token that A answers the first CONVERT of a client connected as user with, or null if it refuses. */
    private static Long convertToken(String user) throws Exception
    {
        // Connects as the given user with an empty password and sends CONVERT under the
        // interbroker prefix with an int and two booleans; an empty reply counts as a refusal, and
        // otherwise the first long is the token.
        Connection c = new Connection("Broker connect", new Credentials(user, ""), null);
        c.connect(url(s_a));
        Message msg = new Message(InterbrokerConfig.addPrefix("CONVERT"));
        msg.write(1);
        msg.writeBoolean(true);
        msg.writeBoolean(false);
        Message reply = c.getDefaultSession().request(new Envelope(msg, new Label()), 5000);
        c.disconnect(false);
        return reply.available() == 0 ? null : reply.readLong();
    }

    @Test
    public void job1ConvertOfNoNeighborOrOfAConnectedOneIsRefused() throws Exception
    {
        s_aProcess.awaitLine(0, "Neighbor BrokerB of collective Collective1 connected");
        // BrokerX is not a member, and BrokerB is already connected as A's neighbor; both must be
        // refused.
        assertNull(convertToken("BrokerX"));
        assertNull(convertToken("BrokerB"));
    }

    @Test
    public void job2BrokerBStartedAgainIsConnectedAgain() throws Exception
    {
        // The log index is taken before the kill, so only a loss after it matches; awaitLine
        // returns the index from which the next wait searches.
        int from = s_aProcess.m_lines.size();
        s_bProcess.kill();
        from = s_aProcess.awaitLine(from, "Connection to neighbor BrokerB lost");
        // Same name and settings, so B restarts with its old data directory.
        s_bProcess = new BrokerProcess(s_dir, "b", s_b);
        s_aProcess.awaitLine(from, "Neighbor BrokerB of collective Collective1 connected");
        s_bProcess.awaitLine(0, "Neighbor BrokerA of collective Collective1 connected");
        assertMessagesCross();
    }

    @Test
    public void job3BrokerCAddedMovedAndRemoved() throws Exception
    {
        s_cProcess = new BrokerProcess(s_dir, "c", s_c);
        // C runs on its own before A and B know about it.
        s_cProcess.await(0, "STANDALONE");
        int fromA = s_aProcess.m_lines.size();
        int fromB = s_bProcess.m_lines.size();
        for (Properties p : new Properties[] {s_a, s_b})
        {
            p.setProperty("Collective1.MEMBERS", "BrokerA,BrokerB,BrokerC");
            p.setProperty("BrokerC.URL", url(s_c));
        }
        // Only A's and B's files are rewritten with the new member list and C's URL; C's file
        // stays as it is.
        rewrite("a", s_a);
        rewrite("b", s_b);
        fromA = s_aProcess.awaitLine(fromA, "Neighbor BrokerC of collective Collective1 connected");
        fromB = s_bProcess.awaitLine(fromB, "Neighbor BrokerC of collective Collective1 connected");
        s_cProcess.awaitLine(0, "Neighbor BrokerA of collective Collective1 connected");
        s_cProcess.awaitLine(0, "Neighbor BrokerB of collective Collective1 connected");

        // C takes connections at another URL only: A and B reconnect there
        move("BrokerC", s_c, s_a, s_b);
        int fromC = s_cProcess.m_lines.size();
        rewrite("c", s_c);
        // C must accept on the new URL before A and B are told, so they find it listening when
        // they reconnect.
        s_cProcess.awaitLine(fromC, "Accepting connections on " + url(s_c));
        rewrite("a", s_a);
        rewrite("b", s_b);
        // The inner wait finds the loss, and the outer wait finds a reconnect after it.
        fromA = s_aProcess.awaitLine(s_aProcess.awaitLine(fromA, "Connection to neighbor BrokerC lost"),
                                     "Neighbor BrokerC of collective Collective1 connected");
        fromB = s_bProcess.awaitLine(s_bProcess.awaitLine(fromB, "Connection to neighbor BrokerC lost"),
                                     "Neighbor BrokerC of collective Collective1 connected");

        fromC = s_cProcess.m_lines.size();
        for (Properties p : new Properties[] {s_a, s_b})
        {
            // Removing C from A's and B's member lists must end the links on both sides, even
            // though C's own file is left unchanged.
            p.setProperty("Collective1.MEMBERS", "BrokerA,BrokerB");
            p.remove("BrokerC.URL");
        }
        rewrite("a", s_a);
        rewrite("b", s_b);
        s_aProcess.awaitLine(fromA, "Connection to neighbor BrokerC lost");
        s_bProcess.awaitLine(fromB, "Connection to neighbor BrokerC lost");
        s_cProcess.awaitLine(fromC, "Connection to neighbor BrokerA lost");
        s_cProcess.awaitLine(fromC, "Connection to neighbor BrokerB lost");
    }
}
