/*
 * Checks that a durable subscription on k.# gets its stored messages back, each once and in order,
 * when the broker replays them in batches of two. One run uses a broker inside this JVM after the
 * subscriber reconnects; the other kills broker processes at set points, where only messages a
 * replay left in doubt come back flagged. The helpers build the settings, attach durable
 * subscriber K, take and acknowledge one message, publish from a separate client P, and start a
 * broker process from a settings file.
 */
package progress.message.zclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.bradetec.mf.container.Launcher;
import com.bradetec.mq.components.BrokerComponent;

import progress.message.broker.AcceptorHolder;

/**
 * Durable subscriptions restored from the message store, in batches of
 * RESTORE_MSGS_COUNT=2, after the subscriber was away and after the broker
 * was killed.
 */
public class DurableRestoreTest
{
    /**
     * Port 0 lets the system choose; the killed-broker test passes a fixed port so that each
     * restart keeps the same URL.
     */
    private static Properties settings(File dir, int port)
    {
        Properties settings = new Properties();
        settings.setProperty("ACCEPTORS", "tcp");
        settings.setProperty("tcp.ACCEPTOR_URL", "tcp://127.0.0.1:" + port);
        settings.setProperty("DATA_DIR", dir.getPath());
        settings.setProperty("RESTORE_MSGS_COUNT", "2");
        return settings;
    }

    /** A subscriber that takes the durable subscription on k.#; it acknowledges by take. */
    private static Connection durable(String url, BlockingQueue<Envelope> q)
    {
        // ack false, so nothing is acknowledged on delivery; take acknowledges explicitly.
        Connection d = ClientWireTest.client(url, "K", q, false);
        ClientWireTest.subscribe(d, "k.#", true);
        return d;
    }

    /** Takes the next message, text, and acknowledges it; the broker has the acknowledgement on return. */
    private static Envelope take(Connection d, BlockingQueue<Envelope> q, String text) throws Exception
    {
        Envelope e = ClientWireTest.next(q);
        assertEquals("k.x: " + text, ClientWireTest.text(e));
        // isSubscribeAllowed waits for an answer from the broker on the same connection, so the
        // acknowledgement sent before it has reached the broker when it returns and a kill right
        // after cannot lose it.
        d.getDefaultSession().acknowledge(e);
        d.getDefaultSession().isSubscribeAllowed("k");
        return e;
    }

    private static void publish(String url, String... texts)
    {
        // A publisher with its own app id P, disconnected once every text has been sent.
        Connection p = ClientWireTest.client(url, "P", new LinkedBlockingQueue<Envelope>(), true);
        for (int i = 0; i < texts.length; i++)
            ClientWireTest.publish(p, "k.x", texts[i]);
        p.disconnect(false);
    }

    @Test
    public void aSubscriberAwayGetsEachMessageOnceInOrder() throws Exception
    {
        BrokerComponent component = new BrokerComponent();
        component.init(Launcher.createContext(settings(Files.createTempDirectory("restore").toFile(), 0)));
        component.start();
        try
        {
            String url = "tcp://127.0.0.1:" + AcceptorHolder.getAcceptorHolder().getAcceptor("tcp").getServerSocket().getPort();
            BlockingQueue<Envelope> q = new LinkedBlockingQueue<Envelope>();
            // Subscribing and leaving at once makes the broker keep for K what is published while
            // it is away.
            durable(url, q).disconnect(false);
            publish(url, "m1", "m2", "m3", "m4", "m5");
            Connection d = durable(url, q);
            // Five messages in batches of two need three restore rounds of 2, 2 and 1; each must
            // arrive once and in order.
            for (int i = 1; i <= 5; i++)
                take(d, q, "m" + i);
            assertNull(q.poll(300, TimeUnit.MILLISECONDS));
            d.disconnect(false);
        }
        finally
        {
            component.stop();
        }
    }

    /** Starts a broker process with the settings in file, as the README's start does. */
    private static Process start(File file) throws Exception
    {
        // Runs the Launcher in a child JVM with this test's classpath, its error output merged
        // into standard output.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                                       Launcher.class.getName(), file.getPath()).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        // Reads output until the broker logs that it accepts connections; a null line means the
        // process ended first, which the assertion reports.
        while ((line = out.readLine()) != null && !line.contains("Accepting connections"))
            ;
        assertNotNull("the broker did not start", line);
        // Keeps reading the rest of the output so the child never blocks on a full pipe.
        Thread drain = new Thread(() -> { try { while (out.readLine() != null) ; } catch (Exception e) { } });
        drain.setDaemon(true);
        drain.start();
        return p;
    }

    @Test
    public void aKilledBrokerRedeliversFlaggedWhatARestoreLeftInDoubtOnly() throws Exception
    {
        SessionConfig.IN_BROKER = false; // the broker runs in a process of its own here
        File dir = Files.createTempDirectory("killed").toFile();
        int port;
        // Chosen once and written into the settings file, so every restarted broker listens on the
        // same port.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        File file = new File(dir, "broker.properties");
        try (OutputStream out = new FileOutputStream(file))
        {
            settings(new File(dir, "data"), port).store(out, null);
        }
        String url = "tcp://127.0.0.1:" + port;
        BlockingQueue<Envelope> q = new LinkedBlockingQueue<Envelope>();
        Process broker = start(file);
        try
        {
            durable(url, q).disconnect(false);
            publish(url, "m1", "m2", "m3", "m4", "m5");
            // killed while restoring: m1 acknowledged, m2 delivered, m3 to m5 not yet
            take(durable(url, q), q, "m1");
            // A forcible kill, so the broker gets no chance to stop cleanly.
            broker.destroyForcibly().waitFor();
            broker = start(file);
            q = new LinkedBlockingQueue<Envelope>();
            Connection d = durable(url, q);
            // After the restart all four unacknowledged messages, m2 to m5, come back flagged with
            // isSuccessor true.
            for (int i = 2; i <= 5; i++)
                assertTrue(take(d, q, "m" + i).isSuccessor());
            d.disconnect(false);
            // killed after that restore ended: what was stored since is not in doubt
            publish(url, "m6");
            broker.destroyForcibly().waitFor();
            broker = start(file);
            d = durable(url, q);
            // m6 was stored after the restore had ended, so it is delivered unflagged.
            assertFalse(take(d, q, "m6").isSuccessor());
            d.disconnect(false);
            // a clean stop keeps the subscription and its messages
            publish(url, "m7");
            // destroy asks for a normal end, unlike destroyForcibly above.
            broker.destroy();
            broker.waitFor();
            broker = start(file);
            d = durable(url, q);
            take(d, q, "m7");
            // Nothing beyond m7 is left for the subscription.
            assertNull(q.poll(300, TimeUnit.MILLISECONDS));
            d.disconnect(false);
        }
        finally
        {
            // Ends whichever broker process is running last, even when an assertion failed.
            broker.destroy();
            broker.waitFor();
        }
    }
}
