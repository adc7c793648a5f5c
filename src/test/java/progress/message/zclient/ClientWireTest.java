/*
 * Runs a broker inside this JVM with a TCP and an MQTT acceptor, then drives clients of the
 * library against it over TCP. The tests cover publish and subscribe, MQTT interworking, connect
 * failures, a durable subscription that survives a dropped socket, request and reply, broker
 * shutdown, and a frame the broker rejects. start runs before each test, binds the acceptors to
 * ports the system picks and reads those ports back from the acceptor holder; stop ends the broker
 * afterwards. The static helpers client, publish, subscribe, next and text are also called by the
 * other tests of this package, so changes to them reach those tests too.
 */
package progress.message.zclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.bradetec.mf.container.Launcher;
import com.bradetec.mq.components.BrokerComponent;

import progress.message.broker.AcceptorHolder;
import progress.message.client.EConnectFailure;
import progress.message.client.EGeneralException;
import progress.message.client.ENotConnected;
import progress.message.client.EUnknownBrokerHost;

/**
 * Clients of the client library against the broker over TCP.
 */
public class ClientWireTest
{
    /**
     * JUnit 4 makes a new instance for each test, so each test gets a broker component of its own.
     */
    private BrokerComponent m_component = new BrokerComponent();
    private String m_url;
    private int m_mqttPort;

    @Before
    public void start() throws Exception
    {
        Properties settings = new Properties();
        settings.setProperty("BROKER_NAME", "WireBroker");
        settings.setProperty("ACCEPTORS", "tcp, mqtt");
        // Port 0 lets the system pick a free port, so runs cannot clash on a fixed one; the real
        // ports are read after start.
        settings.setProperty("tcp.ACCEPTOR_URL", "tcp://127.0.0.1:0");
        settings.setProperty("mqtt.ACCEPTOR_URL", "mqtt://127.0.0.1:0");
        m_component.init(Launcher.createContext(settings));
        m_component.start();
        // The acceptors exist only once the component has started, so the bound ports can only be
        // read here, not before init.
        m_url = "tcp://127.0.0.1:" + AcceptorHolder.getAcceptorHolder().getAcceptor("tcp").getServerSocket().getPort();
        m_mqttPort = AcceptorHolder.getAcceptorHolder().getAcceptor("mqtt").getServerSocket().getPort();
    }

    @After
    public void stop() throws Exception
    {
        // aStoppingBrokerDropsItsClients has already stopped the component itself, so for that
        // test stop runs a second time here.
        m_component.stop();
    }

    /** A connected client whose deliveries go to received, unacknowledged unless ack. */
    public static Connection client(String url, String appId, final BlockingQueue<Envelope> received, final boolean ack)
    {
        // Each delivery is queued before handlerDone, so the test sees it whether or not it is
        // acknowledged; with ack false the broker keeps it unacknowledged, which
        // aKilledDurableClientGetsItsMessagesBack relies on.
        MessageHandler handler = new MessageHandler(new IMessageHandler()
        {
            public void handleMessage(Session s, Envelope envelope)
            {
                received.add(envelope);
                envelope.handlerDone(ack);
            }
        }, true, true);
        handler.setGuaranteed(true);
        // The drop notice comes on a subject under the client prefix and goes to the same queue
        // without handlerDone; that is how aStoppingBrokerDropsItsClients observes the drop.
        handler.bind(SessionConfig.getClientPrefix() + "brokerConnectionDropped", new IMessageHandler()
        {
            public void handleMessage(Session s, Envelope envelope)
            {
                received.add(envelope);
            }
        });
        Connection c = new Connection(appId, null, handler);
        c.connect(url);
        // Deliveries reach the handler only after startDelivery; callers subscribe after this
        // returns.
        c.startDelivery();
        return c;
    }

    public static void publish(Connection c, String subject, String text)
    {
        Message msg = new Message();
        msg.setSubject(new Subject(subject));
        msg.setBody(text.getBytes());
        Label label = new Label();
        // Persistent, so a durable subscription keeps the message while its subscriber is away or
        // the broker restarts, as DurableRestoreTest checks.
        label.setPersistent(true);
        c.getDefaultSession().publishMs(new Envelope(msg, label), 0, true, null);
    }

    static String text(Envelope e) throws Exception
    {
        // Yields "subject: body", for example "a.b: hello", the form the assertions compare with.
        return e.getMessage().getSubject() + ": " + new String(e.getMessage().getBody());
    }

    public static Envelope next(BlockingQueue<Envelope> q) throws InterruptedException
    {
        // Returns null after five seconds without a delivery, so a missing message fails the
        // assertion or the text call that follows.
        return q.poll(5, TimeUnit.SECONDS);
    }

    public static Subscription subscribe(Connection c, String subject, boolean durable)
    {
        return c.getDefaultSession().submitJMSSubscription(new Subject(subject), new Label(), null, false, false, 4, durable);
    }

    @Test
    public void aSubscriberGetsWhatAnotherClientPublishes() throws Exception
    {
        BlockingQueue<Envelope> q = new LinkedBlockingQueue<Envelope>();
        Connection p1 = client(m_url, "P1", q, true);
        // The # pattern takes the rest of the subject, so a.# matches a.b published by the other
        // client.
        subscribe(p1, "a.#", false);
        Connection p2 = client(m_url, "P2", new LinkedBlockingQueue<Envelope>(), true);
        publish(p2, "a.b", "hello");
        assertEquals("a.b: hello", text(next(q)));
        p1.disconnect(false);
        p2.disconnect(false);
    }

    @Test
    public void mqttClientsAndLibraryClientsSeeEachOther() throws Exception
    {
        BlockingQueue<Envelope> q = new LinkedBlockingQueue<Envelope>();
        Connection p1 = client(m_url, "P1", q, true);
        subscribe(p1, "a.#", false);
        final BlockingQueue<String> mqtt = new LinkedBlockingQueue<String>();
        // The MQTT side uses slashes where the library uses dots: a/# subscribes to what a.#
        // covers, and a.b arrives as topic a/b.
        MqttClient sub = new MqttClient("tcp://127.0.0.1:" + m_mqttPort, "msub", new MemoryPersistence());
        sub.connect();
        sub.subscribe("a/#", 1, (topic, m) -> mqtt.add(topic + " " + new String(m.getPayload())));
        publish(p1, "a.b", "from library");
        // The publisher receives its own message too, since it holds the a.# subscription.
        assertEquals("from library", new String(next(q).getMessage().getBody()));
        assertEquals("a/b from library", mqtt.poll(5, TimeUnit.SECONDS));
        sub.publish("a/b", new MqttMessage("from mqtt".getBytes()));
        assertEquals("a.b: from mqtt", text(next(q)));
        sub.disconnect();
        p1.disconnect(false);
    }

    @Test
    public void connectFailuresAndABusyDurable() throws Exception
    {
        try
        {
            // The .invalid top-level domain is reserved and never resolves, so the name lookup
            // fails before any connect.
            new Connection("X", null, null).connect("tcp://no-such-host.invalid:2506");
            fail("connected to an unknown host");
        }
        catch (EUnknownBrokerHost expected)
        {
        }
        try
        {
            // port 1: closed, and below the ephemeral ports a connect could meet itself on
            new Connection("X", null, null).connect("tcp://127.0.0.1:1");
            fail("connected to a closed port");
        }
        catch (EConnectFailure expected)
        {
        }
        // Both connections use the app id D1, so the second durable subscription to d clashes with
        // the one the first still holds.
        Connection holder = client(m_url, "D1", new LinkedBlockingQueue<Envelope>(), true);
        subscribe(holder, "d", true);
        Connection other = client(m_url, "D1", new LinkedBlockingQueue<Envelope>(), true);
        try
        {
            subscribe(other, "d", true);
            fail("took a durable subscription in use");
        }
        catch (EGeneralException e)
        {
            // The refusal is recognised by the ending of its message text, not by an exception
            // type of its own.
            assertTrue(e.getMessage(), e.getMessage().endsWith("is in use"));
        }
        other.disconnect(false);
        holder.disconnect(false);
    }

    @Test
    public void aKilledDurableClientGetsItsMessagesBack() throws Exception
    {
        BlockingQueue<Envelope> q = new LinkedBlockingQueue<Envelope>();
        // ack false leaves the first delivery unacknowledged, so the broker has to deliver it
        // again to the next holder of the subscription.
        Connection p1 = client(m_url, "K1", q, false);
        subscribe(p1, "k.#", true);
        Connection p2 = client(m_url, "K2", new LinkedBlockingQueue<Envelope>(), true);
        publish(p2, "k.x", "unacknowledged");
        // A first delivery reports isSuccessor false; the redelivery below reports true.
        assertFalse(next(q).isSuccessor());
        // Closing the socket under the connection, with no disconnect, makes the broker see a
        // dropped client while its message is still unacknowledged.
        p1.getSocket().close();
        // Published while the durable subscriber is gone; the subscription must keep it.
        publish(p2, "k.x", "meanwhile");
        BlockingQueue<Envelope> q2 = new LinkedBlockingQueue<Envelope>();
        // Same app id K1 as the dropped client, so it can take over the same durable subscription
        // once the broker lets go of the old one.
        Connection again = client(m_url, "K1", q2, true);
        // the broker drops the killed connection once it reads the end of its stream
        for (int i = 0; ; i++)
        {
            try
            {
                subscribe(again, "k.#", true);
                break;
            }
            catch (EGeneralException inUse)
            {
                // Gives up after 51 tries, about five seconds of 100 ms sleeps, rethrowing the
                // last in-use failure.
                if (i == 50)
                    throw inUse;
                Thread.sleep(100);
            }
        }
        Envelope e = next(q2);
        assertEquals("k.x: unacknowledged", text(e));
        // The unacknowledged message comes back first and flagged, then the one stored while away,
        // in publish order.
        assertTrue(e.isSuccessor());
        assertEquals("k.x: meanwhile", text(next(q2)));
        again.disconnect(false);
        p2.disconnect(false);
    }

    @Test
    public void aStoppingBrokerDropsItsClients() throws Exception
    {
        BlockingQueue<Envelope> q = new LinkedBlockingQueue<Envelope>();
        Connection p1 = client(m_url, "S1", q, true);
        // Stopping the broker ends the client's connection, and the drop handler bound in client
        // queues the notice.
        m_component.stop();
        assertEquals(SessionConfig.getClientPrefix() + "brokerConnectionDropped", next(q).getMessage().getSubject().toString());
        try
        {
            // After the drop the connection refuses to publish and throws ENotConnected instead of
            // queuing the message.
            publish(p1, "s", "too late");
            fail("published after the drop");
        }
        catch (ENotConnected expected)
        {
        }
    }

    @Test
    public void aRequestGetsItsReplyOrTimesOut() throws Exception
    {
        // No default handler here: only deliveries on subject s reach a handler, the one bound
        // below that answers each request.
        MessageHandler handler = new MessageHandler(null, true, true);
        handler.bind("s", new IMessageHandler()
        {
            public void handleMessage(Session s, Envelope request)
            {
                Message reply = new Message();
                reply.setBody(("re: " + new String(request.getMgram().getBody())).getBytes());
                // reply sends the answer back to the sender of request.
                s.reply(reply, request);
            }
        });
        Connection replier = new Connection("R", null, handler);
        replier.connect(m_url);
        subscribe(replier, "s", false);
        // The replier subscribes before the requester exists, so the first request cannot go out
        // before anyone listens.
        replier.startDelivery();
        Connection requester = client(m_url, "Q", new LinkedBlockingQueue<Envelope>(), true);
        Message msg = new Message();
        msg.setSubject(new Subject("s"));
        msg.setBody("ping".getBytes());
        // request blocks up to 5000 ms for the reply and returns its message.
        assertEquals("re: ping", new String(requester.getDefaultSession().request(new Envelope(msg, new Label()), 5000).getBody()));
        msg.setSubject(new Subject("nobody"));
        try
        {
            // Nobody subscribes to subject nobody, so no reply comes and after 300 ms the request
            // fails with EGeneralException.
            requester.getDefaultSession().request(new Envelope(msg, new Label()), 300);
            fail("a request without a replier got a reply");
        }
        catch (EGeneralException expected)
        {
        }
        requester.disconnect(false);
        replier.disconnect(false);
    }

    @Test
    public void aFrameOfAnotherVersionDropsThatConnectionOnly() throws Exception
    {
        BlockingQueue<Envelope> q = new LinkedBlockingQueue<Envelope>();
        Connection p1 = client(m_url, "V1", q, true);
        subscribe(p1, "v", false);
        Socket raw = new Socket("127.0.0.1", Integer.parseInt(m_url.substring(m_url.lastIndexOf(':') + 1)));
        raw.setSoTimeout(5000);
        DataOutputStream out = new DataOutputStream(raw.getOutputStream());
        // A hand-written frame the broker does not accept; it must close this socket, which the
        // read below sees as -1 within the five-second timeout.
        out.writeInt(1);
        out.writeByte(27);
        out.flush();
        assertEquals(-1, raw.getInputStream().read());
        raw.close();
        publish(p1, "v", "still here");
        // The library client's own connection is untouched: it still publishes and receives, and
        // the empty poll shows the message came only once.
        assertEquals("v: still here", text(next(q)));
        assertNull(q.poll(200, TimeUnit.MILLISECONDS));
        p1.disconnect(false);
    }
}
