/*
 * Starts a broker with one tcp acceptor, a chosen out queue size and flow-to-disk settings, then
 * checks how messages build up for a subscriber that is stopped or slow. start builds the settings
 * and returns the tcp URL, and publish sends persistent messages on subject q with a priority and
 * a time to live. The two helpers used by the overflow tests start the broker, run one scenario
 * and stop it, so a single test can run twice with different settings. logged swaps System.out so
 * the tests can search the broker's log for the flow-to-disk lines.
 */
package progress.message.zclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.bradetec.mf.container.Launcher;
import com.bradetec.mq.components.BrokerComponent;

import progress.message.broker.AcceptorHolder;
import progress.message.jclient.DeliveryMode;
import progress.message.jimpl.TextMessage;
import progress.message.jimpl.Topic;

/**
 * A client's out queue: what waits there while its delivery is stopped, and
 * what happens past its limit, with and without flow to disk.
 */
public class OutQueueTest
{
    private BrokerComponent m_component = new BrokerComponent();

    /** @param pubsub further flow to disk settings, NAME=value */
    private String start(String outQueueSize, String flowToDisk, String... pubsub) throws Exception
    {
        Properties settings = new Properties();
        settings.setProperty("ACCEPTORS", "tcp");
        settings.setProperty("tcp.ACCEPTOR_URL", "tcp://127.0.0.1:0");
        settings.setProperty("OUT_QUEUE_SIZE", outQueueSize);
        settings.setProperty("broker.PUBSUB_PARAMETERS.FLOW_TO_DISK", flowToDisk);
        // Each entry is split at its first '='. For example, "FLOW_TO_DISK_NOTIFY=false" sets
        // broker.PUBSUB_PARAMETERS.FLOW_TO_DISK_NOTIFY to false.
        for (String p : pubsub)
            settings.setProperty("broker.PUBSUB_PARAMETERS." + p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        m_component.init(Launcher.createContext(settings));
        m_component.start();
        // The acceptor was bound to port 0, so the URL takes the port the OS chose from its server
        // socket.
        return "tcp://127.0.0.1:" + AcceptorHolder.getAcceptorHolder().getAcceptor("tcp").getServerSocket().getPort();
    }

    @After
    public void stop() throws Exception
    {
        m_component.stop();
    }

    private static void publish(Connection c, String text, int priority, int timeToLive)
    {
        Message msg = new Message();
        msg.setSubject(new Subject("q"));
        msg.setBody(text.getBytes());
        Label label = new Label();
        label.setPersistent(true);
        label.setPriority(priority);
        // The tests pass 0 for messages that should not expire and 100 for one that should expire.
        c.getDefaultSession().publishMs(new Envelope(msg, label), timeToLive, true, null);
    }

    @Test
    public void aStoppedClientGetsTheHighestPriorityFirstAndNothingExpired() throws Exception
    {
        // A 1 MB limit, so the five small messages never reach it.
        String url = start("1048576", "false");
        BlockingQueue<Envelope> q = new LinkedBlockingQueue<Envelope>();
        Connection s = ClientWireTest.client(url, "S", q, true);
        ClientWireTest.subscribe(s, "q", false);
        // Delivery stops before anything is published, so all five messages wait in the out queue
        // together.
        s.stopDelivery();
        Connection p = ClientWireTest.client(url, "P", new LinkedBlockingQueue<Envelope>(), true);
        publish(p, "low1", 2, 0);
        publish(p, "high1", 8, 0);
        // The highest priority, but it expires after 100 ms. The 300 ms sleep passes its expiry,
        // so it must not arrive, even though it would otherwise come first.
        publish(p, "expiring", 9, 100);
        publish(p, "low2", 2, 0);
        publish(p, "high2", 8, 0);
        Thread.sleep(300);
        s.startDelivery();
        // Priority 8 comes before priority 2, and within one priority the publish order holds.
        for (String text : new String[] {"high1", "high2", "low1", "low2"})
            assertEquals("q: " + text, ClientWireTest.text(ClientWireTest.next(q)));
        assertNull(q.poll(300, TimeUnit.MILLISECONDS));
    }

    /**
     * Publishes 200 1-KB messages to a subscriber that takes 20 ms a message,
     * its out queue's limit 16 KB.
     *
     * @return how many the subscriber had when the publisher was done
     */
    private int publishToASlowSubscriber(String flowToDisk) throws Exception
    {
        // A 16384-byte limit with bodies of about 1 KB, so only about sixteen messages fit before
        // the limit is reached.
        String url = start("16384", flowToDisk);
        final List<String> received = new ArrayList<String>();
        // The handler sleeps 20 ms per message, so draining all 200 takes at least 4 seconds. The
        // list is guarded by its own monitor, and notifyAll wakes the wait loop below.
        MessageHandler handler = new MessageHandler((session, envelope) ->
        {
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
            }
            envelope.handlerDone(true);
            synchronized (received)
            {
                received.add(new String(envelope.getMgram().getBody()).trim());
                received.notifyAll();
            }
        }, true, true);
        handler.setGuaranteed(true);
        Connection s = new Connection("SLOW", null, handler);
        s.connect(url);
        s.startDelivery();
        ClientWireTest.subscribe(s, "q", false);
        Connection p = ClientWireTest.client(url, "P", new LinkedBlockingQueue<Envelope>(), true);
        char[] pad = new char[1000];
        Arrays.fill(pad, ' ');
        // The body is the index followed by 1000 spaces, so trim gives the index back. For
        // example, message 7 reads back as "7".
        for (int i = 0; i < 200; i++)
            publish(p, i + new String(pad), 4, 0);
        // The count at the moment the last publish returned. With flow to disk the publisher
        // finishes early, so the count is small. Without it the publisher is held back while the
        // slow subscriber drains, so the count is higher.
        int whenDone = received.size();
        synchronized (received)
        {
            long end = System.currentTimeMillis() + 20000;
            // Waits up to 20 seconds for all 200, checking again at least once a second.
            while (received.size() < 200 && System.currentTimeMillis() < end)
                received.wait(1000);
        }
        // All 200 must arrive in publish order. If fewer arrived, get throws and the test fails.
        for (int i = 0; i < 200; i++)
            assertEquals(String.valueOf(i), received.get(i));
        s.disconnect(false);
        p.disconnect(false);
        // Stops the broker so the next call can start it again with other settings.
        m_component.stop();
        return whenDone;
    }

    /** What run returns, with what it logged meanwhile added to log. */
    private static int logged(ByteArrayOutputStream log, Callable<Integer> run) throws Exception
    {
        PrintStream out = System.out;
        // Log lines written during run are captured. The stream is the caller's, so two runs add
        // to the same log, and System.out is restored even if run throws.
        System.setOut(new PrintStream(log, true));
        try
        {
            return run.call();
        }
        finally
        {
            System.setOut(out);
        }
    }

    @Test
    public void pastItsLimitAQueueFlowsToDiskOrHoldsThePublisher() throws Exception
    {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        int whenDone = logged(log, () -> publishToASlowSubscriber("true"));
        // The assertion messages say "held" and "not held", but the numbers decide: with flow to
        // disk, fewer than 100 had arrived when publishing ended. Without it, more than 100 had.
        assertTrue("held with flow to disk: " + whenDone, whenDone < 100);
        assertTrue(log.toString(), log.toString().contains("Flow to disk started for connection \"SLOW\""));
        assertTrue(log.toString(), log.toString().contains("Flow to disk stopped for connection \"SLOW\""));
        whenDone = publishToASlowSubscriber("false");
        assertTrue("not held without flow to disk: " + whenDone, whenDone > 100);
    }

    /**
     * Sends 50 discardable 1-KB messages to a client whose delivery is
     * stopped, its out queue's limit 16 KB, with flow to disk, not notified.
     *
     * @return how many it gets once started
     */
    private int discardablesToAStoppedClient(String flowToDiskDiscardable) throws Exception
    {
        // Flow to disk is on and notices are off, so neither run should log a start. Only whether
        // discardable messages may flow to disk changes between the two runs.
        String url = start("16384", "true", "FLOW_TO_DISK_NOTIFY=false", "FLOW_TO_DISK_DISCARDABLE=" + flowToDiskDiscardable);
        BlockingQueue<Envelope> q = new LinkedBlockingQueue<Envelope>();
        Connection s = ClientWireTest.client(url, "S", q, true);
        ClientWireTest.subscribe(s, "q", false);
        s.stopDelivery();
        Connection p = ClientWireTest.client(url, "P", new LinkedBlockingQueue<Envelope>(), true);
        TextMessage m = new TextMessage();
        // 1000 NUL characters, so each message is about 1 KB. The same envelope is published 50
        // times, well past the 16 KB limit.
        m.setText(new String(new char[1000]));
        m.setJMSDestination(new Topic("q"));
        m.setJMSDeliveryMode(DeliveryMode.DISCARDABLE);
        for (int i = 0; i < 50; i++)
            p.getDefaultSession().publishMs(m.getEnvelope(), 0, false, null);
        s.startDelivery();
        int received = 0;
        // Counts deliveries until 500 ms pass with none.
        while (q.poll(500, TimeUnit.MILLISECONDS) != null)
            received++;
        m_component.stop();
        return received;
    }

    @Test
    public void discardableMessagesFlowToDiskOnlyIfSetElseTheyAreDroppedAndFlowToDiskIsNotifiedIfSet() throws Exception
    {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        int dropped = logged(log, () -> discardablesToAStoppedClient("false"));
        int kept = logged(log, () -> discardablesToAStoppedClient("true"));
        // When discardables may not flow to disk, the ones past the limit are dropped, so fewer
        // than 30 arrive. When they may, all 50 arrive. The log covers both runs and must never
        // show a flow-to-disk start.
        assertTrue("not dropped: " + dropped, dropped < 30);
        assertEquals(50, kept);
        assertFalse(log.toString(), log.toString().contains("Flow to disk started"));
    }
}
