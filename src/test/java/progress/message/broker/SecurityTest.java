/*
 * Starts a broker from the broker-secure.properties resource and checks who may connect, publish
 * and subscribe, and how the running broker takes changed settings. Each test may change
 * m_settings before calling start, which builds the context from them and reads the bound tcp port
 * into m_url. update then edits m_settings and hands the whole set to that running context, so
 * start must come first. Clients connect in three ways: through connect, whose handler turns each
 * delivery into a "subject user" string on a queue; through Paho MQTT; or through the example Chat
 * program in a child process.
 */
package progress.message.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.bradetec.mf.container.ComponentContext;
import com.bradetec.mf.container.Launcher;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.security.pass.broker.IAuthentication;
import com.bradetec.security.pass.client.IPasswordUser;

import progress.message.client.Credentials;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticClient;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.Subject;

/**
 * A broker started with the shipped broker-secure.properties (on port 0):
 * authentication at connect, access control, and the changes of its users,
 * QoPs and authentication SPI while it runs.
 */
public class SecurityTest
{
    private BrokerComponent m_component = new BrokerComponent();
    /**
     * Loaded anew for each test in settings. Tests add or remove keys here before start or update,
     * and every update passes the whole set, not just the changed key.
     */
    private Properties m_settings = new Properties();
    private ComponentContext m_context;
    private String m_url;

    @Before
    public void settings() throws Exception
    {
        InputStream in = getClass().getResourceAsStream("/broker-secure.properties");
        m_settings.load(in);
        in.close();
        // Port 0 lets the system pick a free port for each acceptor; the code reads the bound
        // ports back from AcceptorHolder.
        m_settings.setProperty("tcp.ACCEPTOR_URL", "tcp://127.0.0.1:0");
        m_settings.setProperty("mqtt.ACCEPTOR_URL", "mqtt://127.0.0.1:0");
    }

    @After
    public void stop() throws Exception
    {
        m_component.stop();
    }

    private void start() throws Exception
    {
        // Context, init, then start in this order. m_url can only be built after start, once the
        // tcp acceptor is bound to its chosen port.
        m_context = Launcher.createContext(m_settings);
        m_component.init(m_context);
        m_component.start();
        m_url = "tcp://127.0.0.1:" + AcceptorHolder.getAcceptorHolder().getAcceptor("tcp").getServerSocket().getPort();
    }

    private void update(String key, String value)
    {
        // A null value removes the key, so update(key, null) takes a setting away rather than
        // storing an empty one.
        if (value == null)
            m_settings.remove(key);
        else
            m_settings.setProperty(key, value);
        // m_context is set only by start, so update can be called only after start has run.
        m_context.update(m_settings);
    }

    private Connection connect(String user, String password, final BlockingQueue<String> received)
    {
        MessageHandler handler = new MessageHandler(new IMessageHandler()
        {
            public void handleMessage(Session s, Envelope e)
            {
                // Records the subject and the JMSXUserID property the message arrives with, so a
                // message alice publishes to a.b is queued as "a.b alice".
                received.add(e.getMessage().getSubject() + " " + e.getMessage().getProperties().get("JMSXUserID"));
                e.handlerDone(true);
            }
        }, true, true);
        // The application id is the user name with "-app" appended, for example "alice-app".
        Connection c = new Connection(user + "-app", new Credentials(user, password), handler);
        c.connect(m_url);
        c.startDelivery();
        return c;
    }

    private static void publish(Connection c, String subject)
    {
        Message msg = new Message();
        msg.setSubject(new Subject(subject));
        Label label = new Label();
        label.setPersistent(true);
        c.getDefaultSession().publishMs(new Envelope(msg, label), 0, true, null);
    }

    /** Whether the client library connects as user, with password. */
    private boolean connects(String user, String password)
    {
        // Only EInauthenticClient maps to false; any other failure propagates. That includes
        // EAnonymousConnectionDisallowed for an empty user, which is why the anonymous case below
        // calls connect directly.
        try
        {
            // A successful connection is closed at once, so each call leaves no client behind.
            connect(user, password, new LinkedBlockingQueue<String>()).disconnect(false);
            return true;
        }
        catch (EInauthenticClient e)
        {
            return false;
        }
    }

    @Test
    public void onlyUsersWithTheirPasswordConnect() throws Exception
    {
        start();
        // The right user with the right password connects. The right user with a wrong password
        // and an unknown user with another user's password are both refused.
        assertTrue(connects("alice", "alice-secret"));
        assertFalse(connects("alice", "wrong"));
        assertFalse(connects("mallory", "alice-secret"));
        try
        {
            connect("", "", new LinkedBlockingQueue<String>());
            fail("connected without a user");
        }
        catch (EAnonymousConnectionDisallowed expected)
        {
        }
        // Paho names a plain socket with the tcp scheme, so the mqtt acceptor's port is put in a
        // tcp URL.
        String mqtt = "tcp://127.0.0.1:" + AcceptorHolder.getAcceptorHolder().getAcceptor("mqtt").getServerSocket().getPort();
        MqttClient client = new MqttClient(mqtt, "m1", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        options.setUserName("alice");
        options.setPassword("alice-secret".toCharArray());
        client.connect(options);
        client.disconnect();
        // Counted after the accepted MQTT session has closed; the refused attempt below is
        // measured against this baseline.
        int pipes = pipeSenders();
        options.setPassword("wrong".toCharArray());
        try
        {
            client.connect(options);
            fail("connected with a wrong password");
        }
        catch (MqttException e)
        {
            // Paho reports the broker's refusal as the failed-authentication reason code, not as a
            // general connect failure.
            assertEquals(MqttException.REASON_CODE_FAILED_AUTHENTICATION, e.getReasonCode());
        }
        client.close();
        // Waits up to 50 × 100 ms = 5 s for the count of pipe sender threads to fall back to the
        // baseline, stopping early once it is at or below it.
        for (int i = 0; i < 50 && pipeSenders() > pipes; i++)
            Thread.sleep(100);
        assertEquals("the refused session's pipe stays open", pipes, pipeSenders());
    }

    /** The sender threads of the broker's internal pipe connections. */
    private static int pipeSenders()
    {
        // Counts live threads whose names start with the prefix, in a snapshot of all threads of
        // this JVM, so it sees only a broker running in this JVM.
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && t.getName().startsWith("AgentSender progress.message.broker.RemotePipeSocket"))
                n++;
        return n;
    }

    @Test
    public void accessControlListsGovernPublishAndSubscribe() throws Exception
    {
        start();
        BlockingQueue<String> bobs = new LinkedBlockingQueue<String>();
        Connection bob = connect("bob", "bob-secret", bobs);
        // bob listens on a.#, which covers both a.b and a.c.
        bob.getDefaultSession().submitJMSSubscription(new Subject("a.#"), new Label(), null, false, false, 4, false);
        Connection alice = connect("alice", "alice-secret", new LinkedBlockingQueue<String>());
        publish(alice, "a.b");
        // alice may publish to a.b and bob may receive it; the user shown is the publisher's.
        assertEquals("a.b alice", bobs.poll(5, TimeUnit.SECONDS));
        try
        {
            // The publish call itself throws for bob, so his refused message to a.c must not reach
            // his own a.# subscription, which the next poll checks.
            publish(bob, "a.c");
            fail("bob published");
        }
        catch (EGeneralException expected)
        {
        }
        assertNull(bobs.poll(200, TimeUnit.MILLISECONDS));
        // The session can be asked before subscribing: public.x is allowed and the wildcard
        // secret.# is not.
        assertTrue(bob.getDefaultSession().isSubscribeAllowed("public.x"));
        assertFalse(bob.getDefaultSession().isSubscribeAllowed("secret.#"));
        try
        {
            bob.getDefaultSession().submitJMSSubscription(new Subject("secret.x"), new Label(), null, false, false, 4, false);
            fail("bob subscribed to a denied subject");
        }
        catch (EGeneralException expected)
        {
        }
        alice.disconnect(false);
        bob.disconnect(false);
    }

    @Test
    public void aMessageGoesWhereTheSubscribersUserMayReceiveItThenAndAsRestored() throws Exception
    {
        // A data directory of its own lets the broker find the stored messages again after the
        // stop and the second start below.
        m_settings.setProperty("DATA_DIR", Files.createTempDirectory("secure").toString());
        // Turns on the access control check for restored messages, which the second start depends
        // on.
        m_settings.setProperty("broker.SECURITY_PARAMETERS.ENABLE_ACL_CHECK_AT_RESTORE", "true");
        start();
        BlockingQueue<String> alices = new LinkedBlockingQueue<String>();
        BlockingQueue<String> bobs = new LinkedBlockingQueue<String>();
        Connection alice = connect("alice", "alice-secret", alices);
        // alice takes everything on #.
        alice.getDefaultSession().submitJMSSubscription(new Subject("#"), new Label(), null, false, false, 4, false);
        Connection bob = connect("bob", "bob-secret", bobs);
        // bob's subscription differs from alice's only in its last argument, and it is bob's that
        // is still served with messages published while he is away.
        bob.getDefaultSession().submitJMSSubscription(new Subject("#"), new Label(), null, false, false, 4, true);
        publish(alice, "secret.x");
        publish(alice, "a.x");
        // alice receives secret.x first, while bob's first message is a.x: secret.x was published
        // first, but bob may not receive it.
        assertEquals("secret.x alice", alices.poll(5, TimeUnit.SECONDS));
        assertEquals("a.x alice", bobs.poll(5, TimeUnit.SECONDS));
        bob.disconnect(false);
        // Published while bob is away; after the restart a.y reaches him and a.x no longer does.
        publish(alice, "a.x");
        publish(alice, "a.y");
        alice.disconnect(false);
        m_component.stop();
        // Adds bob-ax to the three access control lists already named, denying bob Subscribe on
        // the topic a.x only.
        m_settings.setProperty("ACLS", "writers-all,bob-all,bob-secret,bob-ax");
        m_settings.setProperty("bob-ax.PRINCIPAL", "bob");
        m_settings.setProperty("bob-ax.RESOURCE_TYPE", "topic");
        m_settings.setProperty("bob-ax.RESOURCE_NAME", "a.x");
        m_settings.setProperty("bob-ax.DENY", "Subscribe");
        // The stopped component is not started again; a new one reads the changed settings and the
        // same data directory.
        m_component = new BrokerComponent();
        start();
        bob = connect("bob", "bob-secret", bobs);
        bob.getDefaultSession().submitJMSSubscription(new Subject("#"), new Label(), null, false, false, 4, true);
        // a.y, stored before the change, still reaches bob. The stored a.x is dropped because bob
        // may no longer subscribe to a.x when it is restored, and 300 ms without another message
        // shows this.
        assertEquals("a.y alice", bobs.poll(5, TimeUnit.SECONDS));
        assertNull(bobs.poll(300, TimeUnit.MILLISECONDS));
        bob.disconnect(false);
    }

    @Test
    public void theExampleClientConnectsAsTheUserGiven() throws Exception
    {
        start();
        Process chat = chat("password=alice-secret");
        // Writes the line hi to the child's input; its first output line must show it came back on
        // a.b.
        chat.getOutputStream().write("hi\n".getBytes());
        chat.getOutputStream().flush();
        assertEquals("a.b: hi", new BufferedReader(new InputStreamReader(chat.getInputStream())).readLine());
        chat.destroy();
        // readAllBytes returns only when the child's output ends, so this waits for the refused
        // Chat to exit; the merged error stream carries the exception name.
        String failure = new String(chat("password=wrong").getInputStream().readAllBytes());
        assertTrue(failure, failure.contains("EInauthenticClient"));
    }

    /** The example client in a process of its own, as Chat url P1 a.b user=alice and the password given. */
    private Process chat(String password) throws Exception
    {
        // Uses the running JVM's java binary and class path. Error output is merged into standard
        // output, so failures can be read from getInputStream.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "examples.Chat",
                                  m_url, "P1", "a.b", "user=alice", password).redirectErrorStream(true).start();
    }

    @Test
    public void aChangedPasswordHoldsForTheNextConnect() throws Exception
    {
        start();
        // Changed while the broker runs: at the next connect the old password is refused and the
        // new one accepted.
        update("alice.PASSWORD", "changed");
        assertFalse(connects("alice", "alice-secret"));
        assertTrue(connects("alice", "changed"));
    }

    @Test
    public void anAddedUserConnectsARemovedOneNoLonger() throws Exception
    {
        start();
        // carol's settings go in before USERS changes, because the single update call carries them
        // all; her removal below follows the same order.
        m_settings.setProperty("carol.USER_NAME", "carol");
        m_settings.setProperty("carol.PASSWORD", "carol-secret");
        update("USERS", "alice,bob,carol");
        assertTrue(connects("carol", "carol-secret"));
        m_settings.remove("carol.USER_NAME");
        m_settings.remove("carol.PASSWORD");
        update("USERS", "alice,bob");
        assertFalse(connects("carol", "carol-secret"));
    }

    @Test
    public void theBeansQoPFollowsItsConfiguration() throws Exception
    {
        // orders is configured in the loaded file. noqop names a topic but sets no QOP, and notype
        // sets a QOP but no RESOURCE_TYPE.
        m_settings.setProperty("QOPS", "orders,noqop,notype");
        m_settings.setProperty("noqop.RESOURCE_TYPE", "topic");
        m_settings.setProperty("noqop.RESOURCE_NAME", "x");
        // without RESOURCE_TYPE, a topic's
        m_settings.setProperty("notype.RESOURCE_NAME", "a.b");
        m_settings.setProperty("notype.QOP", "PRIVACY");
        start();
        // orders.# yields 2, and notype's a.b, set to PRIVACY, also yields 2.
        assertEquals(2, AgentRegistrar.getAgentRegistrar().getSecurityBean().getQOP("orders.#").getQOP());
        assertEquals(2, AgentRegistrar.getAgentRegistrar().getSecurityBean().getQOP("a.b").getQOP());
        // noqop, with no QOP setting, leaves x with no QoP at all.
        assertNull(AgentRegistrar.getAgentRegistrar().getSecurityBean().getQOP("x"));
        m_settings.setProperty("billing.RESOURCE_TYPE", "queue");
        m_settings.setProperty("billing.RESOURCE_NAME", "billing");
        m_settings.setProperty("billing.QOP", "INTEGRITY");
        update("QOPS", "orders,noqop,notype,billing");
        // A queue is looked up under its name with the $Q. prefix, so billing is found as
        // $Q.billing; INTEGRITY yields 1.
        assertEquals(1, AgentRegistrar.getAgentRegistrar().getSecurityBean().getQOP("$Q.billing").getQOP());
        update("billing.QOP", "NONE");
        // Changing only billing.QOP to NONE gives 0, not null: the entry stays as long as it is
        // listed.
        assertEquals(0, AgentRegistrar.getAgentRegistrar().getSecurityBean().getQOP("$Q.billing").getQOP());
        m_settings.remove("billing.RESOURCE_TYPE");
        m_settings.remove("billing.RESOURCE_NAME");
        m_settings.remove("billing.QOP");
        update("QOPS", "orders,noqop,notype");
        // Once billing leaves the QOPS list and its keys are removed, the lookup returns null
        // again.
        assertNull(AgentRegistrar.getAgentRegistrar().getSecurityBean().getQOP("$Q.billing"));
    }

    @Test
    public void anAuthenticationSPIAuthenticatesAndIsReinitialisedOnChange() throws Exception
    {
        // The broker loads the nested Authentication class under the name spi, and its SECRET is
        // read from spi.SECRET.
        m_settings.setProperty("AUTH_SPI", "spi");
        m_settings.setProperty("spi.AUTH_SPI_NAME", "spi");
        m_settings.setProperty("spi.CLASS_NAME", Authentication.class.getName());
        m_settings.setProperty("spi.SECRET", "one");
        start();
        // sam is not a configured user yet connects with the SPI's secret, while alice's
        // configured password is refused, so the SPI alone decides.
        assertTrue(connects("sam", "one"));
        assertFalse(connects("alice", "alice-secret"));
        // The changed SECRET takes effect only because the SPI is given its settings and
        // initialised again; after that the old secret stops working.
        update("spi.SECRET", "two");
        assertFalse(connects("sam", "one"));
        assertTrue(connects("sam", "two"));
    }

    /**
     * An authentication SPI that takes any user whose password is its
     * SECRET setting, as it was when it was initialised.
     */
    public static class Authentication implements IAuthentication
    {
        /**
         * Set by setConfigInfo and read by init, so init must come after setConfigInfo.
         */
        private HashMap m_config;
        /**
         * Fixed at init time; a later change in m_config has no effect until init runs again. If
         * SECRET is missing it stays null, and every password is refused.
         */
        private String m_secret;

        public void setConfigInfo(HashMap config)
        {
            m_config = config;
        }

        public void init()
        {
            m_secret = (String) m_config.get("SECRET");
        }

        public IPasswordUser authenticate(final String name, byte[] password, X509Certificate[] certificates)
        {
            // The password bytes are decoded with the platform charset and compared with the
            // secret; certificates are not looked at. A mismatch returns null, which the client
            // sees as EInauthenticClient.
            if (!new String(password).equals(m_secret))
                return null;
            // The returned user carries whatever name was given at connect.
            return new IPasswordUser()
            {
                public String getName()
                {
                    return name;
                }
            };
        }
    }
}
