/*
 * Runs a broker inside the test JVM with a plain tcp acceptor and an HTTPS acceptor, and checks
 * clients that reach it through the HTTPS tunnel. Each test calls start, which picks a free port,
 * builds the broker settings and starts the component. The @After method stops the broker and
 * restores the JVM default SSLContext, which one test replaces. The chat tests run an example
 * program in a child JVM and talk to it through its standard input and output, and one routes it
 * through an in-test CONNECT proxy that checks Basic credentials. Other tests call private reading
 * methods of the client socket by reflection, and open acceptors whose settings cannot work so
 * they can check the IOException messages.
 */
package progress.message.zclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import sun.reflect.ReflectionFactory;

import com.bradetec.mf.container.Launcher;
import com.bradetec.mq.components.BrokerComponent;

import progress.message.broker.Acceptor;
import progress.message.broker.AcceptorHolder;
import progress.message.broker.HTTPSAcceptor;
import progress.message.client.EConnectFailure;
import progress.message.net.https.client.tunnel.HttpsClientSocket;
import progress.message.net.ssl.Certs;
import progress.message.net.ssl.ProgressSslSocketFactory;

/**
 * Clients of the client library over the HTTPS acceptor's tunnel, and the
 * acceptor's own answers.
 */
public class HttpsTunnelTest
{
    /**
     * Test certificates made once for the class. The broker settings, the client SSL contexts and
     * the child JVM's trust store all read from it.
     */
    private static Certs s_certs;
    /**
     * Count of connections the proxy has accepted. Proxy threads write it and the test thread
     * reads it, which is why it is volatile. The test only checks that it is above zero.
     */
    private static volatile int s_proxied = 0;
    /**
     * The default context as found before any test. It is put back after each test because
     * clientCertificatesAreRequiredWhereSet replaces it with SSLContext.setDefault.
     */
    private static SSLContext s_jdkDefault;
    private BrokerComponent m_component = new BrokerComponent();
    /**
     * Port of the HTTPS acceptor, set on each call to start.
     */
    private int m_port;

    @BeforeClass
    public static void makeCerts() throws Exception
    {
        s_certs = new Certs();
        s_jdkDefault = SSLContext.getDefault();
    }

    /** Starts a broker with a tcp acceptor and an HTTPS one on a free port. */
    private String start(boolean clientAuth, String... more) throws Exception
    {
        // Binding port 0 makes the OS choose a free port. Its number is kept and the socket is
        // closed, so the HTTPS acceptor can bind that port itself.
        try (ServerSocket s = new ServerSocket(0))
        {
            m_port = s.getLocalPort();
        }
        Properties settings = new Properties();
        settings.setProperty("BROKER_NAME", "HttpsBroker");
        // For example, start(false, "nokey", "badcipher") gives "tcp, https, nokey, badcipher",
        // and start(false) gives "tcp, https".
        settings.setProperty("ACCEPTORS", "tcp, https" + (more.length > 0 ? ", " + String.join(", ", more) : ""));
        settings.setProperty("tcp.ACCEPTOR_URL", "tcp://127.0.0.1:0");
        s_certs.acceptor(settings, "https", "https://127.0.0.1:" + m_port, clientAuth);
        settings.setProperty("https.SSL_TLS_PREFERRED_PROTOCOLS", "TLSv1.3, TLSv1.2");
        // Each extra acceptor gets an https URL on port 0. Only the names listed here get a URL,
        // and nokey receives no certificate settings at all.
        for (int i = 0; i < more.length; i++)
            settings.setProperty(more[i] + ".ACCEPTOR_URL", "https://127.0.0.1:0");
        // The badcipher settings are written on every call, but only
        // acceptorsThatCannotOpenAreRefusedAndTheOthersServe lists an acceptor by that name. It
        // gets a valid chain and key, so the cipher suite is the only setting left to fail.
        settings.setProperty("badcipher.SSL_CERTIFICATE_CHAIN", s_certs.file("chain.pem").getPath());
        settings.setProperty("badcipher.SSL_PRIVATE_KEY", s_certs.file("server.p8").getPath());
        settings.setProperty("badcipher.SSL_PRIVATE_KEY_PASSWORD", Certs.PASSWORD);
        settings.setProperty("badcipher.SSL_CIPHER_SUITES", "TLS_NO_SUCH_SUITE");
        m_component.init(Launcher.createContext(settings));
        m_component.start();
        return "https://127.0.0.1:" + m_port;
    }

    @After
    public void stop() throws Exception
    {
        // The broker is stopped first, then the JDK default context is restored, so the next test
        // starts from the context found in makeCerts.
        m_component.stop();
        SSLContext.setDefault(s_jdkDefault);
    }

    @Test
    public void theAcceptorAnswersHttpsOnItsAddressOnly() throws Exception
    {
        String url = start(false);
        // The root path serves nothing, so a 404 proves that an HTTP server answered over TLS. The
        // certificate subject check shows that the acceptor serves the test chain.
        HttpsURLConnection c = (HttpsURLConnection) new URL(url + "/").openConnection();
        // The factory trusts the test CA. Going by clientCertificatesAreRequiredWhereSet, the
        // false argument gives a context with no client key.
        c.setSSLSocketFactory(s_certs.context(false).getSocketFactory());
        assertEquals(404, c.getResponseCode());
        assertEquals("O=Test,CN=server", ((X509Certificate) c.getServerCertificates()[0]).getSubjectX500Principal().getName());
        try (Socket s = new Socket(InetAddress.getByName("127.0.0.2"), m_port))
        {
            fail("listens beyond 127.0.0.1");
        }
        catch (ConnectException expected)
        {
        }
    }

    @Test
    public void theExampleTalksOverHttpsToATcpClientAndHearsTheBrokerStop() throws Exception
    {
        // The child subscribes to a.# and prints each delivery as "subject: text". That is why a
        // line it says comes back to it with the "a.#: " prefix.
        Chat chat = new Chat(start(false));
        BlockingQueue<Envelope> tcp = new LinkedBlockingQueue<Envelope>();
        Connection p2 = ClientWireTest.client(tcpURL(), "P2", tcp, true);
        // The tcp client also listens on a.#, so the line the child says over HTTPS reaches both
        // clients. Its own publish on a.c matches the child's a.# subscription.
        ClientWireTest.subscribe(p2, "a.#", false);
        chat.say("over https");
        assertEquals("a.#: over https", chat.hear());
        assertEquals("a.#: over https", ClientWireTest.text(ClientWireTest.next(tcp)));
        ClientWireTest.publish(p2, "a.c", "over tcp");
        assertEquals("a.c: over tcp", chat.hear());
        // Stopping the broker under the child must make it print the drop message. The child is
        // then killed, and a new component is started so that @After has a running broker to stop.
        m_component.stop();
        assertEquals("The broker dropped the connection", chat.hear());
        chat.m_process.destroy();
        m_component = new BrokerComponent();
        start(false);
    }

    @Test
    public void clientCertificatesAreRequiredWhereSet() throws Exception
    {
        String url = start(true);
        // The connection is given no socket factory, so the test relies on the JVM default context
        // deciding whether a client key is offered.
        SSLContext.setDefault(s_certs.context(false));
        try
        {
            // The acceptor demands a client certificate, so a context with no key must fail with
            // EConnectFailure.
            new Connection("NoKey", null, null).connect(url);
            fail("connected without a client certificate");
        }
        catch (EConnectFailure expected)
        {
        }
        // The same default swap, now to a context with a client key, lets the full subscribe and
        // publish round trip succeed.
        SSLContext.setDefault(s_certs.context(true));
        BlockingQueue<Envelope> q = new LinkedBlockingQueue<Envelope>();
        Connection c = ClientWireTest.client(url, "Key", q, true);
        ClientWireTest.subscribe(c, "k", false);
        ClientWireTest.publish(c, "k", "with a key");
        assertEquals("k: with a key", ClientWireTest.text(ClientWireTest.next(q)));
        c.disconnect(false);
    }

    @Test
    public void theExampleGoesThroughAProxyThatAsksForCredentials() throws Exception
    {
        String url = start(false);
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> proxy(proxy));
        // A daemon thread, so a proxy still blocked in accept cannot keep the test JVM alive.
        t.setDaemon(true);
        t.start();
        String[] settings = {"-D" + HttpsClientSocket.HTTPS_PARAM_PROXY_AUTHENTICATION + "=true", "-Dhttps.proxyHost=127.0.0.1",
            "-Dhttps.proxyPort=" + proxy.getLocalPort(), "-Dhttp.nonProxyHosts=", "-Djdk.http.auth.tunneling.disabledSchemes=",
            "-D" + HttpsClientSocket.HTTPS_PARAM_PROXY_USERNAME + "=proxyuser", "-D" + HttpsClientSocket.HTTPS_PARAM_PROXY_PASSWORD + "=proxypass"};
        Chat chat = new Chat(url, settings);
        chat.say("via proxy");
        assertEquals("a.#: via proxy", chat.hear());
        // This shows the chat traffic went through the proxy and not straight to the broker.
        assertTrue(s_proxied > 0);
        chat.m_process.destroy();
        // Only the password changes, so the proxy answers 407. The child then prints the JDK's
        // failure, which contains "Unable to tunnel through proxy".
        settings[settings.length - 1] = "-D" + HttpsClientSocket.HTTPS_PARAM_PROXY_PASSWORD + "=wrong";
        String failure = new Chat(url, settings).hear();
        assertTrue(failure, failure.contains("Unable to tunnel through proxy"));
        // Closing the server makes accept throw, which ends the proxy thread's loop.
        proxy.close();
    }

    private String tcpURL()
    {
        // The tcp acceptor was bound to port 0, so its server socket holds the port the OS chose.
        return "tcp://127.0.0.1:" + AcceptorHolder.getAcceptorHolder().getAcceptor("tcp").getServerSocket().getPort();
    }

    /**
     * The example program in a JVM of its own with the JVM settings args,
     * trusting the CA, as Chat url Chat a.#.
     */
    private static final class Chat
    {
        /**
         * The child JVM. The tests destroy it once they are done with it.
         */
        final Process m_process;
        /**
         * Every output line of the child, with stderr merged in by redirectErrorStream. The reader
         * thread fills it, and hear takes from it.
         */
        final BlockingQueue<String> m_lines = new LinkedBlockingQueue<String>();

        Chat(String url, String... args) throws Exception
        {
            List<String> command = new ArrayList<String>();
            // Uses the same Java installation and class path as the test run.
            command.add(System.getProperty("java.home") + "/bin/java");
            command.addAll(Arrays.asList(args));
            // These entries come after the caller's options but before the class name, so they
            // stay JVM options. The trust store lets the child trust the test CA, and url, "Chat"
            // and "a.#" become the program's arguments.
            command.addAll(Arrays.asList("-Djavax.net.ssl.trustStore=" + s_certs.file("trust.p12"),
                "-Djavax.net.ssl.trustStorePassword=" + Certs.PASSWORD, "-cp", System.getProperty("java.class.path"),
                "examples.Chat", url, "Chat", "a.#"));
            m_process = new ProcessBuilder(command).redirectErrorStream(true).start();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(m_process.getInputStream())))
                {
                    // Reading ends when the child closes its output, usually because it exited.
                    for (String line; (line = in.readLine()) != null; )
                        m_lines.add(line);
                }
                catch (IOException e)
                {
                    // the program ended
                }
            });
            // A daemon thread, so a child left running cannot hold the test JVM open.
            reader.setDaemon(true);
            reader.start();
        }

        void say(String line) throws IOException
        {
            // The newline ends the line for the example program. The flush pushes the buffered
            // bytes to the child's stdin.
            m_process.getOutputStream().write((line + "\n").getBytes());
            m_process.getOutputStream().flush();
        }

        String hear() throws InterruptedException
        {
            // Returns null when no line comes within 15 seconds. An assertion then fails instead
            // of hanging.
            return m_lines.poll(15, TimeUnit.SECONDS);
        }
    }

    /**
     * A CONNECT proxy that asks for Basic credentials proxyuser:proxypass.
     */
    private static void proxy(ServerSocket server)
    {
        // The Basic header value that a correct client sends: "proxyuser:proxypass" encoded in
        // Base64.
        String expected = "Proxy-Authorization: Basic "
            + Base64.getEncoder().encodeToString("proxyuser:proxypass".getBytes(StandardCharsets.ISO_8859_1));
        // Each accepted connection gets its own tunnel thread, so a client can retry with
        // credentials while a refused connection is still closing.
        while (true)
        {
            try
            {
                Socket client = server.accept();
                s_proxied++;
                new Thread(() -> tunnel(client, expected)).start();
            }
            catch (Exception e)
            {
                // accept throws once the test closes the server socket, and that ends the loop.
                return;
            }
        }
    }

    private static void tunnel(Socket client, String expected)
    {
        try
        {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String head = head(in);
            // The whole head is lower-cased before the search, so the header name's case does not
            // matter. A request without the header, such as the JDK's first CONNECT, gets a 407
            // with a Basic challenge and the connection is closed, which makes the client retry
            // with credentials.
            if (!head.toLowerCase().contains(expected.toLowerCase()))
            {
                out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"test\"\r\nConnection: close\r\n\r\n".getBytes());
                client.close();
                return;
            }
            String[] target = head.split(" ")[1].split(":");
            Socket broker = new Socket(target[0], Integer.parseInt(target[1]));
            // The 200 is sent only after the broker socket has opened. If the broker cannot be
            // reached, the catch block ends the connection without a reply.
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            // One pump per direction: broker to client on a new thread, and client to broker on
            // this one.
            new Thread(() -> pump(broker, client)).start();
            pump(client, broker);
        }
        catch (Exception e)
        {
            // the connection ends
        }
    }

    private static String head(InputStream in) throws Exception
    {
        // Bytes are read one at a time so nothing past the blank line is consumed. Everything
        // after that line is TLS data, which pump must forward intact.
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0)
        {
            head.write(b);
            if (head.toString().endsWith("\r\n\r\n"))
                break;
        }
        // If the stream ends before a blank line, the partial head is returned as it is.
        return head.toString();
    }

    private static void pump(Socket from, Socket to)
    {
        try
        {
            // Copies until the source reaches end of stream.
            from.getInputStream().transferTo(to.getOutputStream());
        }
        catch (Exception e)
        {
            // either end closed
        }
        try
        {
            // Closing both sockets makes the read in the opposite pump end, so both threads finish
            // when either side hangs up.
            from.close();
            to.close();
        }
        catch (Exception e)
        {
            // closed
        }
    }

    /** An answer to path whose body comes one byte a read. */
    private static URLConnection trickle(String path, byte... body) throws Exception
    {
        // A connection that never connects and serves body from memory. Its read returns at most
        // one byte per call, so a reader that expects one read to fill its buffer gets short data.
        return new URLConnection(new URL("https://127.0.0.1" + path))
        {
            public void connect()
            {
            }

            public InputStream getInputStream()
            {
                return new ByteArrayInputStream(body)
                {
                    public synchronized int read(byte[] b, int off, int len)
                    {
                        return super.read(b, off, Math.min(len, 1));
                    }
                };
            }
        };
    }

    @Test
    public void aLengthAndAnIdThatComeInPiecesAreReadWhole() throws Exception
    {
        // The instance is built through Object's constructor, so no HttpsClientSocket constructor
        // runs and no connection is opened. The test only calls the two reading methods on it.
        HttpsClientSocket socket = (HttpsClientSocket) ReflectionFactory.getReflectionFactory()
            .newConstructorForSerialization(HttpsClientSocket.class, Object.class.getConstructor()).newInstance();
        Method length = HttpsClientSocket.class.getDeclaredMethod("getContentLength", URLConnection.class);
        Method id = HttpsClientSocket.class.getDeclaredMethod("getConnectionId", URLConnection.class);
        length.setAccessible(true);
        id.setAccessible(true);
        // Each value arrives as four one-byte reads. The expected values show the bytes are taken
        // as a big-endian int: 0,0,1,0 gives 256, and 0,0,0,42 gives 42.
        assertEquals(256, length.invoke(socket, trickle("/SC/ReqData", (byte) 0, (byte) 0, (byte) 1, (byte) 0)));
        assertEquals(42, id.invoke(socket, trickle("/SC/Open", (byte) 0, (byte) 0, (byte) 0, (byte) 42)));
    }

    @Test
    public void acceptorsThatCannotOpenAreRefusedAndTheOthersServe() throws Exception
    {
        // nokey has no certificate settings and badcipher names an unknown suite. The broker still
        // has to start, and the https acceptor still has to serve.
        start(false, "nokey", "badcipher");
        AcceptorHolder holder = AcceptorHolder.getAcceptorHolder();
        assertNotNull(holder.getAcceptor("https").getServerSocket());
        assertNull(holder.getAcceptor("nokey").getServerSocket());
        assertNull(holder.getAcceptor("badcipher").getServerSocket());
        // refused calls createServerSocket again, so the reason for each failed acceptor can be
        // read from the exception.
        refused(holder.getAcceptor("nokey"), "Unable to load the certificate chain");
        refused(holder.getAcceptor("badcipher"), "Unable to enable the cipher suites TLS_NO_SUCH_SUITE");
        // Selects a different SSL provider class through a system property. The finally block
        // clears it, so later tests in the JVM use the default provider.
        System.setProperty(ProgressSslSocketFactory.SSL_PROVIDER_CLASS, "progress.message.net.ssl.jsafe.jsafeSSLImpl");
        try
        {
            Properties settings = new Properties();
            s_certs.acceptor(settings, "jsafe", "https://127.0.0.1:0", false);
            Properties props = new Properties();
            // The helper's keys carry the "jsafe." prefix, and the acceptor is given bare names.
            // For example, "jsafe.SSL_PRIVATE_KEY" becomes "SSL_PRIVATE_KEY".
            for (String key : settings.stringPropertyNames())
                props.setProperty(key.substring("jsafe.".length()), settings.getProperty(key));
            refused(new HTTPSAcceptor("jsafe", "https://127.0.0.1:0", null, "https", false, null, null, props),
                    "JSafe implementation is no longer supported for HTTPS Direct");
        }
        finally
        {
            System.clearProperty(ProgressSslSocketFactory.SSL_PROVIDER_CLASS);
        }
    }

    private static void refused(Acceptor acceptor, String reason) throws Exception
    {
        try
        {
            acceptor.createServerSocket();
            // fail throws an AssertionError, which the IOException handler does not catch. An
            // acceptor that opens therefore fails the test.
            fail(acceptor + " opened");
        }
        catch (java.io.IOException e)
        {
            // A prefix match, so the message may carry details after the reason. The full message
            // is shown if the assertion fails.
            assertTrue(e.getMessage(), e.getMessage().startsWith(reason));
        }
    }
}
