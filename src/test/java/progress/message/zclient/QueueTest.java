/*
 * Each test gets a fresh broker with a new temporary data directory, one tcp acceptor and a queue
 * Q1 with a size limit. Cleanup and the expired-message poll run at short intervals, and
 * redelivery is capped at 2. Messages go to a queue by sending to the subject "$Q." plus its name.
 * getQueueMessages requests deliveries: in these tests mode 1 receives, mode 2 answers at once
 * with a queueEmpty or queueNotEmpty notice, and mode 3 browses. The private next turns each
 * delivery into a string, either the body marked when redelivered or the last part of a notice's
 * subject. dmqName looks up the dead message queue through the broker's registrar, so it only
 * works with the broker running in this JVM.
 */
package progress.message.zclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.bradetec.mf.container.Launcher;
import com.bradetec.mq.components.BrokerComponent;

import progress.message.broker.AcceptorHolder;
import progress.message.broker.AgentQueueProcessor;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.IAgentQueue;
import progress.message.broker.QueueTypeConstants;
import progress.message.client.EGeneralException;
import progress.message.gr.RemoteBrokerHelper;
import progress.message.msg.IMgram;

/**
 * Clients of the client library and the broker's queues.
 */
public class QueueTest
{
    /**
     * A new instance is made on each startBroker, so the restart test gets a fresh component on
     * the same data.
     */
    private BrokerComponent m_component;
    /**
     * Kept for the whole test, so storedQueueMessagesOutliveARestartUnlessAcknowledged can restart
     * the broker on the stored data.
     */
    private File m_dir;
    private String m_url;

    @Before
    public void start() throws Exception
    {
        m_dir = Files.createTempDirectory("queues").toFile();
        startBroker();
    }

    private void startBroker() throws Exception
    {
        Properties settings = new Properties();
        settings.setProperty("ACCEPTORS", "tcp");
        settings.setProperty("tcp.ACCEPTOR_URL", "tcp://127.0.0.1:0");
        settings.setProperty("DATA_DIR", m_dir.getPath());
        settings.setProperty("QUEUES", "Q1");
        // The limit that aSenderToAFullQueueWaitsUntilAReceiverTakesAMessage relies on: three
        // 3000-character messages fit, and the fourth waits.
        settings.setProperty("Q1.QUEUE_MAX_SIZE", "10");
        settings.setProperty("ENABLE_DYNAMIC_QUEUE_CLEANUP", "true");
        settings.setProperty("QUEUE_CLEANUP_INTERVAL", "1");
        settings.setProperty("EXP_MSG_CLEAN_POLL_INTERVAL", "1");
        // With a cap of 2, the message in the dead queue test goes to the dead message queue after
        // its second delivery.
        settings.setProperty("BROKER_MAX_DELIVERY_COUNT", "2");
        m_component = new BrokerComponent();
        m_component.init(Launcher.createContext(settings));
        m_component.start();
        m_url = "tcp://127.0.0.1:" + AcceptorHolder.getAcceptorHolder().getAcceptor("tcp").getServerSocket().getPort();
    }

    @After
    public void stop() throws Exception
    {
        m_component.stop();
    }

    private static void send(Connection c, String subject, String text, int ttl, long deliveryTime)
    {
        Message msg = new Message(subject);
        msg.setBody(text.getBytes());
        // The property n holds the body length. The selector "n = 3" matches "bb2" and not "b1".
        msg.getProperties().put("n", text.length());
        // A delivery time of 0 adds no JMSDeliveryTime property, so the message can be delivered
        // at once.
        if (deliveryTime > 0)
            msg.getProperties().put("JMSDeliveryTime", deliveryTime);
        Label label = new Label();
        label.setPersistent(true);
        c.getDefaultSession().publishMs(new Envelope(msg, label), ttl, true, null);
    }

    private Connection receiver(String appId, BlockingQueue<Envelope> q, boolean ack, String queue)
    {
        Connection c = ClientWireTest.client(m_url, appId, q, ack);
        // A null selector, so the receiver takes any message on the queue.
        c.getDefaultSession().openQueueReceiver(queue, null);
        return c;
    }

    /** The body of the next delivery, or of the next notice's subject's last part. */
    private static String next(BlockingQueue<Envelope> q) throws Exception
    {
        Envelope e = ClientWireTest.next(q);
        String subject = e.getMessage().getSubject().getSubjectString();
        // A notice comes on a subject under the client prefix. For example, a subject ending in
        // ".queueEmpty" gives "queueEmpty".
        if (subject.startsWith(SessionConfig.getClientPrefix()))
            return subject.substring(subject.lastIndexOf('.') + 1);
        // A successor envelope is a redelivery. For example, m4 coming back after B closes reads
        // "m4 redelivered".
        return new String(e.getMessage().getBody()) + (e.isSuccessor() ? " redelivered" : "");
    }

    @Test
    public void receiversTakeEachMessageOnceAndAClosedReceiversMessageGoesToAnother() throws Exception
    {
        Connection s = ClientWireTest.client(m_url, "S", new LinkedBlockingQueue<Envelope>(), true);
        BlockingQueue<Envelope> qa = new LinkedBlockingQueue<Envelope>();
        Connection a = receiver("A", qa, true, "Q1");
        for (int i = 1; i <= 3; i++)
            send(s, "$Q.Q1", "m" + i, 0, 0);
        // A asks for three and gets the three in send order.
        a.getDefaultSession().getQueueMessages("Q1", (short) 1, 3);
        assertEquals("m1", next(qa));
        assertEquals("m2", next(qa));
        assertEquals("m3", next(qa));
        BlockingQueue<Envelope> qb = new LinkedBlockingQueue<Envelope>();
        Connection b = receiver("B", qb, false, "Q1");
        // A's request is used up, so no further message reaches it.
        assertNull(qa.poll(300, TimeUnit.MILLISECONDS));
        // B asks first, then A, so m4 goes to B and m5 to A. B was opened without acknowledgement,
        // so m4 stays unacknowledged.
        b.getDefaultSession().getQueueMessages("Q1", (short) 1, 1);
        a.getDefaultSession().getQueueMessages("Q1", (short) 1, 2);
        send(s, "$Q.Q1", "m4", 0, 0);
        send(s, "$Q.Q1", "m5", 0, 0);
        assertEquals("m4", next(qb));
        assertEquals("m5", next(qa));
        assertNull(qa.poll(300, TimeUnit.MILLISECONDS));
        // Closing B's receiver returns the unacknowledged m4 to the queue. A still has one request
        // open, so it gets m4 marked as redelivered, and B gets nothing.
        b.getDefaultSession().closeQueueReceiver("Q1");
        assertEquals("m4 redelivered", next(qa));
        assertNull(qb.poll(300, TimeUnit.MILLISECONDS));
        s.disconnect(false);
        a.disconnect(false);
        b.disconnect(false);
    }

    @Test
    public void receiveNoWaitAnswersAtOnceAndABrowserLeavesTheMessages() throws Exception
    {
        BlockingQueue<Envelope> q = new LinkedBlockingQueue<Envelope>();
        Connection r = receiver("R", q, true, "Q1");
        // The queue is empty, so the receive-no-wait request is answered at once with a queueEmpty
        // notice.
        r.getDefaultSession().getQueueMessages("Q1", (short) 2, 1);
        assertEquals("queueEmpty", next(q));
        send(r, "$Q.Q1", "b1", 0, 0);
        send(r, "$Q.Q1", "bb2", 0, 0);
        BlockingQueue<Envelope> qb = new LinkedBlockingQueue<Envelope>();
        Connection b = ClientWireTest.client(m_url, "B", qb, true);
        b.getDefaultSession().openQueueBrowser("Q1", null);
        // The browser asks for ten and gets the two that exist, then an endOfBrowse notice. Both
        // messages stay in the queue.
        b.getDefaultSession().getQueueMessages("Q1", (short) 3, 10);
        assertEquals("b1", next(qb));
        assertEquals("bb2", next(qb));
        assertEquals("endOfBrowse", next(qb));
        BlockingQueue<Envelope> qs = new LinkedBlockingQueue<Envelope>();
        Connection selective = ClientWireTest.client(m_url, "SEL", qs, true);
        selective.getDefaultSession().openQueueReceiver("Q1", "n = 3");
        // The selector matches only bb2. The answer is a queueNotEmpty notice followed by bb2.
        selective.getDefaultSession().getQueueMessages("Q1", (short) 2, 1);
        assertEquals("queueNotEmpty", next(qs));
        assertEquals("bb2", next(qs));
        // Only b1 is left: the browser kept both messages, and the selective receiver took bb2.
        r.getDefaultSession().getQueueMessages("Q1", (short) 1, 5);
        assertEquals("b1", next(q));
        assertNull(q.poll(300, TimeUnit.MILLISECONDS));
        r.disconnect(false);
        b.disconnect(false);
        selective.disconnect(false);
    }

    @Test
    public void receiversSelectByTypeTimestampAndMessageId() throws Exception
    {
        Connection s = ClientWireTest.client(m_url, "S", new LinkedBlockingQueue<Envelope>(), true);
        for (int i = 1; i <= 3; i++)
        {
            Message msg = new Message("$Q.Q1");
            msg.setBody(("t" + i).getBytes());
            if (i == 1)
                msg.getProperties().put(progress.message.jclient.Message.TYPE, "news");
            s.getDefaultSession().publish(msg, 0, true);
            // The pause keeps the three timestamps apart, so the timestamp selector matches only
            // t2.
            Thread.sleep(5);
        }
        BlockingQueue<Envelope> qb = new LinkedBlockingQueue<Envelope>();
        Connection b = ClientWireTest.client(m_url, "B", qb, true);
        b.getDefaultSession().openQueueBrowser("Q1", null);
        b.getDefaultSession().getQueueMessages("Q1", (short) 3, 3);
        // The browse returns t1, t2 and t3 in order. t1 is skipped, and t2 and t3 are kept for
        // their timestamp and message id.
        ClientWireTest.next(qb);
        IMgram t2 = ClientWireTest.next(qb).getMgram();
        IMgram t3 = ClientWireTest.next(qb).getMgram();
        String[] selectors = {"JMSTimestamp = " + t2.getSidebandData().getTimestamp(), "JMSMessageID = '" + Envelope.getMessageID(t3) + "'",
                              "JMSType = 'news'"};
        for (int i = 0; i < selectors.length; i++)
        {
            BlockingQueue<Envelope> q = new LinkedBlockingQueue<Envelope>();
            Connection r = ClientWireTest.client(m_url, "R" + i, q, true);
            r.getDefaultSession().openQueueReceiver("Q1", selectors[i]);
            // Each receiver asks for two but must get exactly one: t2, then t3, then t1 by type.
            // Each receiver acknowledges what it takes, so the later ones no longer see it.
            r.getDefaultSession().getQueueMessages("Q1", (short) 1, 2);
            assertEquals(new String[] {"t2", "t3", "t1"}[i], next(q));
            assertNull(q.poll(300, TimeUnit.MILLISECONDS));
            r.disconnect(false);
        }
        s.disconnect(false);
        b.disconnect(false);
    }

    @Test
    public void aSenderToAFullQueueWaitsUntilAReceiverTakesAMessage() throws Exception
    {
        final Connection s = ClientWireTest.client(m_url, "S", new LinkedBlockingQueue<Envelope>(), true);
        final AtomicInteger sent = new AtomicInteger();
        // 3000 'x' characters. Q1 takes three of them, and the fourth send blocks.
        final String text = new String(new char[3000]).replace('\0', 'x');
        Thread sender = new Thread(() ->
        {
            for (int i = 0; i < 4; i++)
            {
                send(s, "$Q.Q1", text, 0, 0);
                sent.incrementAndGet();
            }
        });
        sender.start();
        // Waits up to 5 seconds for three sends, then 300 ms more, to show that the fourth is
        // still waiting.
        for (int i = 0; i < 100 && sent.get() < 3; i++)
            Thread.sleep(50);
        Thread.sleep(300);
        assertEquals(3, sent.get());
        BlockingQueue<Envelope> q = new LinkedBlockingQueue<Envelope>();
        Connection r = receiver("R", q, true, "Q1");
        // Taking one message frees room, so the blocked fourth send finishes within the join.
        r.getDefaultSession().getQueueMessages("Q1", (short) 1, 1);
        sender.join(5000);
        assertEquals(4, sent.get());
        s.disconnect(false);
        r.disconnect(false);
    }

    @Test
    public void aMessageWithADeliveryTimeArrivesOnlyAfterIt() throws Exception
    {
        BlockingQueue<Envelope> q = new LinkedBlockingQueue<Envelope>();
        Connection r = receiver("R", q, true, "Q1");
        ClientWireTest.subscribe(r, "d.#", false);
        r.getDefaultSession().getQueueMessages("Q1", (short) 1, 1);
        // Due in 2 seconds. The queue message and the topic message on d.x both land in q, through
        // the request of 1 and the d.# subscription.
        long due = System.currentTimeMillis() + 2000;
        send(r, "$Q.Q1", "to queue", 0, due);
        send(r, "d.x", "to topic", 0, due);
        // Nothing may arrive within 1.5 seconds, before the delivery time.
        assertNull(q.poll(1500, TimeUnit.MILLISECONDS));
        // Compared as a set, because the queue and the topic may deliver in either order.
        assertEquals(new HashSet<String>(Arrays.asList("to queue", "to topic")), new HashSet<String>(Arrays.asList(next(q), next(q))));
        assertTrue(System.currentTimeMillis() >= due);
        r.disconnect(false);
    }

    @Test
    public void expiredAndTooOftenRedeliveredMessagesGoToTheDeadMessageQueue() throws Exception
    {
        BlockingQueue<Envelope> q = new LinkedBlockingQueue<Envelope>();
        Connection r = receiver("R", q, false, "Q1");
        send(r, "$Q.Q1", "poison", 0, 0);
        // Without acknowledgement, each close of the receiver returns the message. The second
        // delivery is marked as redelivered, and that reaches the cap of 2.
        for (int i = 0; i < 2; i++)
        {
            r.getDefaultSession().openQueueReceiver("Q1", null);
            r.getDefaultSession().getQueueMessages("Q1", (short) 1, 1);
            assertEquals(i == 0 ? "poison" : "poison redelivered", next(q));
            r.getDefaultSession().closeQueueReceiver("Q1");
        }
        // Expires after 1000 ms. The short poll interval lets the broker move it to the dead
        // message queue soon after.
        send(r, "$Q.Q1", "short", 1000, 0);
        BlockingQueue<Envelope> qd = new LinkedBlockingQueue<Envelope>();
        Connection dmq = receiver("DMQ", qd, true, dmqName());
        dmq.getDefaultSession().getQueueMessages(dmqName(), (short) 1, 2);
        // The poison message comes first because it reached the dead queue before the short one
        // expired.
        Envelope poison = ClientWireTest.next(qd);
        assertEquals(28, poison.getMessage().getProperties().get(AgentQueueProcessor.UNDELIVERED_REASON_CODE));
        String explanation = null;
        // The explanation property is found by the end of its name, and must say that delivery was
        // tried 2 times.
        for (Object name : poison.getMessage().getProperties().keySet())
            if (((String) name).endsWith("undeliveredExplanationText"))
                explanation = (String) poison.getMessage().getProperties().get(name);
        assertTrue(explanation, explanation.contains(" 2 times"));
        Envelope expired = ClientWireTest.next(qd);
        assertEquals("short", new String(expired.getMessage().getBody()));
        assertEquals(1, expired.getMessage().getProperties().get(AgentQueueProcessor.UNDELIVERED_REASON_CODE));
        r.disconnect(false);
        dmq.disconnect(false);
    }

    /** The name of the dead message queue of the broker in this JVM. */
    public static String dmqName()
    {
        // Returns the name of the first agent queue whose type is the dead message queue, or null
        // if there is none.
        for (Enumeration e = AgentRegistrar.getAgentRegistrar().getQueueProc().getAgentQueues(); e.hasMoreElements(); )
        {
            IAgentQueue queue = (IAgentQueue) e.nextElement();
            if (queue.getQueueType() == QueueTypeConstants.DEAD_MESSAGE_QUEUE)
                return queue.getQueueName();
        }
        return null;
    }

    @Test
    public void aDelayedMessageWhoseQueueIsGoneGoesToTheDeadMessageQueue() throws Exception
    {
        BlockingQueue<Envelope> qd = new LinkedBlockingQueue<Envelope>();
        Connection dmq = receiver("DMQ", qd, true, dmqName());
        // A queue with no such name, due in 500 ms. When it comes due there is no route, so it
        // lands in the dead queue with UNDELIVERED_NO_ROUTE.
        send(dmq, "$Q.NOSUCHQ", "late", 0, System.currentTimeMillis() + 500);
        dmq.getDefaultSession().getQueueMessages(dmqName(), (short) 1, 1);
        Envelope dead = ClientWireTest.next(qd);
        assertEquals("late", new String(dead.getMessage().getBody()));
        assertEquals(RemoteBrokerHelper.UNDELIVERED_NO_ROUTE, dead.getMessage().getProperties().get(AgentQueueProcessor.UNDELIVERED_REASON_CODE));
        dmq.disconnect(false);
    }

    @Test
    public void storedQueueMessagesOutliveARestartUnlessAcknowledged() throws Exception
    {
        BlockingQueue<Envelope> q = new LinkedBlockingQueue<Envelope>();
        Connection r = receiver("R", q, false, "Q1");
        send(r, "$Q.Q1", "acked", 0, 0);
        send(r, "$Q.Q1", "kept", 0, 0);
        r.getDefaultSession().getQueueMessages("Q1", (short) 1, 2);
        Envelope acked = ClientWireTest.next(q);
        assertEquals("kept", next(q));
        // Only the first message is acknowledged. The broker then restarts on the same data
        // directory, so "kept" must come back marked as redelivered and "acked" must not.
        r.getDefaultSession().acknowledge(acked);
        r.disconnect(false);
        m_component.stop();
        startBroker();
        r = receiver("R", q, true, "Q1");
        r.getDefaultSession().getQueueMessages("Q1", (short) 1, 5);
        assertEquals("kept redelivered", next(q));
        assertNull(q.poll(300, TimeUnit.MILLISECONDS));
        r.disconnect(false);
    }

    @Test
    public void aTemporaryQueueTakesRepliesUntilItsClientEnds() throws Exception
    {
        BlockingQueue<Envelope> q = new LinkedBlockingQueue<Envelope>();
        Connection a = ClientWireTest.client(m_url, "A", q, true);
        String name = a.getDefaultSession().createTemporaryQueue();
        a.getDefaultSession().openQueueReceiver(name, null);
        a.getDefaultSession().getQueueMessages(name, (short) 1, 1);
        Connection b = ClientWireTest.client(m_url, "B", new LinkedBlockingQueue<Envelope>(), true);
        // The temporary queue's name is used after "$Q.", just as a static queue's name is.
        send(b, "$Q." + name, "reply", 0, 0);
        assertEquals("reply", next(q));
        a.disconnect(false);
        // Once A disconnects, its temporary queue is gone, so a send to it throws
        // EGeneralException.
        try
        {
            send(b, "$Q." + name, "too late", 0, 0);
            fail("sent to an ended temporary queue");
        }
        catch (EGeneralException expected)
        {
        }
        b.disconnect(false);
    }

    @Test
    public void theBrokerEchoesRequestsAndFindsNoGlobalTransactionToEnd() throws Exception
    {
        Connection c = ClientWireTest.client(m_url, "C", new LinkedBlockingQueue<Envelope>(), true);
        Message request = new Message("$SYS.ECHO");
        request.setBody("ping".getBytes());
        request.getProperties().put("k", "v");
        // The echo service returns the body and the properties it was sent.
        Message reply = c.getDefaultSession().request(new Envelope(request), 5000);
        assertEquals("ping", new String(reply.getBody()));
        assertEquals("v", reply.getProperties().get("k"));
        Message end = new Message("$SYS.END_GLOBAL_TRANSACTION");
        // The request body is an xid object followed by an int. For this xid the test expects the
        // reply to start with the short 2.
        end.writeObject("xid");
        end.writeInt(7);
        assertEquals(2, c.getDefaultSession().request(new Envelope(end), 5000).readShort());
        c.disconnect(false);
    }

    @Test
    public void aSubscriptionEndsWhenItsLabelExpires() throws Exception
    {
        BlockingQueue<Envelope> q = new LinkedBlockingQueue<Envelope>();
        Connection c = ClientWireTest.client(m_url, "C", q, true);
        Label label = new Label();
        // The subscription's label expires after one second, which ends the subscription.
        label.setExpirationTime(System.currentTimeMillis() + 1000);
        c.getDefaultSession().submitJMSSubscription(new Subject("x.#"), label, null, false, false, 4, false);
        send(c, "x.y", "early", 0, 0);
        assertEquals("early", next(q));
        long end = System.currentTimeMillis() + 10000;
        // Sends "late" every 500 ms until one goes unanswered. If the subscription has not ended
        // after 10 seconds, the test fails.
        do
        {
            assertTrue("the subscription did not end", System.currentTimeMillis() < end);
            send(c, "x.y", "late", 0, 0);
        }
        while (q.poll(500, TimeUnit.MILLISECONDS) != null);
        // The subscription ends on its own, and the connection stays up.
        assertFalse(c.getConnectionDropped());
        c.disconnect(false);
    }
}
