/*
 * Checks where clients land when brokers balance load at connect. In the first test, broker B runs
 * as a child process and broker A runs in this JVM with two custom balancers, Keeping and Failing.
 * In the second, both shipped collective brokers run as child processes with weights 1 and 100.
 * Results are read from the lines in B's output that name each client sent there, and after each
 * test A is stopped and every child broker killed.
 */
package progress.message.broker.loadbalancing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import org.junit.After;
import org.junit.Test;

import com.bradetec.mf.container.Launcher;
import com.bradetec.mq.components.BrokerComponent;

import examples.RedirectingLoadBalancer;

import progress.message.zclient.BrokerProcess;
import progress.message.zclient.Connection;

/**
 * Load balancing at connect: between the brokers of the shipped collective
 * files, each in a process of its own, and between a broker in this JVM
 * with a custom load balancer and another broker.
 */
public class LoadBalancingTest
{
    /**
     * Used only by the first test but stopped after each one.
     */
    private final BrokerComponent m_brokerA = new BrokerComponent();

    @After
    public void stop() throws Exception
    {
        m_brokerA.stop();
        BrokerProcess.killAll();
    }

    /**
     * Minimal settings: a name, one tcp acceptor at url, and a data directory named after the
     * broker under dir.
     */
    private static Properties broker(String name, String url, File dir)
    {
        Properties p = new Properties();
        p.setProperty("BROKER_NAME", name);
        p.setProperty("ACCEPTORS", "tcp");
        p.setProperty("tcp.ACCEPTOR_URL", url);
        p.setProperty("DATA_DIR", new File(dir, name).getPath());
        return p;
    }

    private static Connection connect(String url, String appId, boolean loadBalancing)
    {
        // No credentials and no message handler; load balancing is turned on or off per connection
        // before connect.
        Connection c = new Connection(appId, null, null);
        c.setEnableLoadBalancing(loadBalancing);
        c.connect(url);
        return c;
    }

    /** The example's balancer, keeping the broker's context it was initialized with. */
    public static class Keeping extends RedirectingLoadBalancer
    {
        /**
         * Volatile because the broker sets it on its own thread and the test reads it afterwards.
         */
        static volatile IBrokerContext s_context;

        public void initialize(IBrokerContext brokerContext)
        {
            // The example's own initialisation runs first; only then is the context kept.
            super.initialize(brokerContext);
            s_context = brokerContext;
        }
    }

    /** A load balancer that fails at each connect. */
    public static class Failing extends AbstractLoadBalancer
    {
        public boolean onConnect(IConnectionContext context)
        {
            throw new IllegalStateException("failing load balancer");
        }
    }

    @Test
    public void aCustomBalancerSendsEverySecondConnectOnAndOneThatFailsLeavesItHere() throws Exception
    {
        File dir = Files.createTempDirectory("balancing").toFile();
        String urlA = "tcp://127.0.0.1:" + BrokerProcess.freePort();
        String urlB = "tcp://127.0.0.1:" + BrokerProcess.freePort();
        BrokerProcess brokerB = new BrokerProcess(dir, "B", broker("BrokerB", urlB, dir));
        brokerB.await(0, "STANDALONE");
        // B's URL is handed to the example balancer through this system property, set before A
        // starts.
        System.setProperty("redirect.url", urlB);
        Properties a = broker("BrokerA", urlA, dir);
        a.setProperty("ENABLE_LOAD_BALANCING", "true");
        // Both balancers are listed in this order, separated by a comma and a space.
        a.setProperty("LOAD_BALANCERS", Keeping.class.getName() + ", " + Failing.class.getName());
        m_brokerA.init(Launcher.createContext(a));
        m_brokerA.start();

        // Four clients ask for balancing; the test expects only the second and fourth to be sent
        // to B.
        for (int i = 1; i <= 4; i++)
            connect(urlA, "P" + i, true);
        // The inner call returns where P2's line was found and the outer one searches from there,
        // so P4's line must come after P2's.
        brokerB.awaitLine(brokerB.awaitLine(0, "client P2 was sent here"), "client P4 was sent here");
        // (?s) lets the dot match line breaks, so the joined output is searched as a whole;
        // neither P1 nor P3 may appear.
        assertFalse(String.join("\n", brokerB.m_lines).matches("(?s).*client P[13] .*"));
        IBrokerContext context = Keeping.s_context;
        assertEquals("BrokerA", context.getBrokerName());
        assertEquals(0, context.getNeighborBrokerContexts().length);
        // P1 and P3 stayed on A, giving a connection count of 2, and A reports no neighbour
        // contexts.
        assertEquals(2, context.getConnectionCount());
    }

    private static Properties collective(String name, File dir, int weight) throws IOException
    {
        Properties p = new Properties();
        // The path is relative to the working directory, so the test expects to run from the
        // project root.
        try (InputStream in = new FileInputStream("src/main/resources/collective-" + name + ".properties"))
        {
            p.load(in);
        }
        p.setProperty("DATA_DIR", new File(dir, name).getPath());
        p.setProperty("ENABLE_LOAD_BALANCING", "true");
        p.setProperty("LOAD_BALANCING_WEIGHT", String.valueOf(weight));
        return p;
    }

    @Test
    public void aClientAskingForLoadBalancingGoesToTheNeighborOfTheGreaterWeight() throws Exception
    {
        File dir = Files.createTempDirectory("balancing").toFile();
        Properties a = collective("a", dir, 1);
        Properties b = collective("b", dir, 100);
        String urlA = "tcp://127.0.0.1:" + BrokerProcess.freePort();
        String urlB = "tcp://127.0.0.1:" + BrokerProcess.freePort();
        int mqttA = BrokerProcess.freePort();
        // Both brokers get both URLs, so each can reach its neighbour.
        for (Properties p : new Properties[] {a, b})
        {
            p.setProperty("BrokerA.URL", urlA);
            p.setProperty("BrokerB.URL", urlB);
        }
        a.setProperty("tcp.ACCEPTOR_URL", urlA);
        a.setProperty("mqtt.ACCEPTOR_URL", "mqtt://127.0.0.1:" + mqttA);
        b.setProperty("tcp.ACCEPTOR_URL", urlB);
        b.setProperty("mqtt.ACCEPTOR_URL", "mqtt://127.0.0.1:" + BrokerProcess.freePort());
        BrokerProcess brokerA = new BrokerProcess(dir, "a", a);
        BrokerProcess brokerB = new BrokerProcess(dir, "b", b);
        // Clients connect only once A reports B as a neighbour.
        brokerA.awaitLine(0, "Neighbor BrokerB of collective");

        // P1 asks for balancing and goes to B, the neighbour of greater weight, and P2 does not
        // ask. The MQTT client M1 connects as well, and P3 then asks and, found after P1's line,
        // also goes to B.
        connect(urlA, "P1", true);
        int line = brokerB.awaitLine(0, "client P1 was sent here");
        connect(urlA, "P2", false);
        MqttClient mqtt = new MqttClient("tcp://127.0.0.1:" + mqttA, "M1", new MemoryPersistence());
        mqtt.connect();
        connect(urlA, "P3", true);
        brokerB.awaitLine(line, "client P3 was sent here");
        // Neither P2 nor M1 may have been sent to B.
        assertFalse(String.join("\n", brokerB.m_lines).matches("(?s).*client (P2|M1).*"));
        mqtt.disconnect();
    }
}
