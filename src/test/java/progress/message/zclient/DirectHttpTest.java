/*
 * Starts a broker for each test from a settings file on the classpath, adds tcp, http and https
 * acceptors plus extra settings, and checks what its HTTP entries do. A POST becomes a message on
 * the entry's subject or queue. A content-reply entry holds the request until a reply message
 * answers it. A receive entry returns a queued message or a file, and secured entries check Basic
 * credentials and client certificates. A routing connection of HTTP type posts messages to a local
 * web server. Certificates are made once per class; each test must call start before request, send
 * or next, and stop disconnects the client and ends the broker.
 */
package progress.message.zclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bradetec.mf.container.Launcher;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.ws.security.provider.DefaultTrustManager;
import com.sun.net.httpserver.HttpServer;

import progress.message.broker.AcceptorHolder;
import progress.message.client.Credentials;
import progress.message.jimpl.Queue;
import progress.message.jimpl.TextMessage;
import progress.message.net.ssl.Certs;

/**
 * The URL entries of the HTTP and HTTPS acceptors, as the shipped settings
 * files set them and the tests add, and the routing connections of HTTP
 * type.
 */
public class DirectHttpTest
{
    /**
     * Made once for the whole class in makeCerts and used both for the https acceptor's settings
     * and for the client side of each https request.
     */
    private static Certs s_certs;
    private final BrokerComponent m_component = new BrokerComponent();
    /**
     * Deliveries to the test client, without those on client-prefix subjects such as the
     * connection-drop notice; next reads from here.
     */
    private final BlockingQueue<Envelope> m_received = new LinkedBlockingQueue<Envelope>();
    private Connection m_client;
    /**
     * Fixed before the broker starts, because the https acceptor URL is written with an explicit
     * port; request uses it for https.
     */
    private int m_httpsPort;

    @BeforeClass
    public static void makeCerts() throws Exception
    {
        s_certs = new Certs();
    }

    /**
     * Starts a broker of the shipped settings file, its tcp, http and https
     * acceptors (requiring client certificates) on free ports, with the
     * settings "key=value" given, and connects a client as user.
     */
    private void start(String file, String user, String... settings) throws Exception
    {
        Properties p = new Properties();
        try (InputStream in = getClass().getResourceAsStream(file))
        {
            p.load(in);
        }
        // A port the system reports free, taken and released at once so its number can go into the
        // https acceptor URL.
        try (ServerSocket s = new ServerSocket(0))
        {
            m_httpsPort = s.getLocalPort();
        }
        // Drops any store directory the shipped file names, so that setting does not apply to this
        // run.
        p.remove("DATA_DIR");
        p.setProperty("ACCEPTORS", "tcp, http, https");
        p.setProperty("tcp.ACCEPTOR_URL", "tcp://127.0.0.1:0");
        p.setProperty("http.ACCEPTOR_URL", "http://127.0.0.1:0");
        // Certs writes the https acceptor settings into p; the true here is the request for client
        // certificates described above.
        s_certs.acceptor(p, "https", "https://127.0.0.1:" + m_httpsPort, true);
        for (int i = 0; i < settings.length; i++)
            p.setProperty(settings[i].substring(0, settings[i].indexOf('=')), settings[i].substring(settings[i].indexOf('=') + 1));
        m_component.init(Launcher.createContext(p));
        m_component.start();
        // the trust manager takes whether security is on as it is first made
        Field controller = DefaultTrustManager.AccessController.class.getDeclaredField("s_controller");
        controller.setAccessible(true);
        controller.set(null, null);
        MessageHandler handler = new MessageHandler(new IMessageHandler()
        {
            public void handleMessage(Session s, Envelope envelope)
            {
                if (!envelope.getMessage().getSubject().getSubjectString().startsWith(SessionConfig.getClientPrefix()))
                    m_received.add(envelope);
            }
        }, true, true);
        // The user differs per test: T for the plain settings file, a user of the secured file in
        // the secured test.
        m_client = new Connection("T", new Credentials(user, "alice-secret"), handler);
        m_client.connect("tcp://127.0.0.1:" + AcceptorHolder.getAcceptorHolder().getAcceptor("tcp").getServerSocket().getPort());
        m_client.startDelivery();
    }

    @After
    public void stop() throws Exception
    {
        if (m_client != null)
            m_client.disconnect(false);
        m_component.stop();
    }

    /** A request, with the headers (name, value, ...) given, and its content if any. */
    private HttpURLConnection request(String scheme, String path, String content, String... headers) throws Exception
    {
        // https goes to the port chosen in start; http reads the port its acceptor bound, as that
        // one was asked for port 0.
        int port = scheme.equals("https") ? m_httpsPort : AcceptorHolder.getAcceptorHolder().getAcceptor("http").getServerSocket().getPort();
        HttpURLConnection c = (HttpURLConnection) new URL(scheme + "://127.0.0.1:" + port + path).openConnection();
        // Only https connections get the test certificates' SSL context, which the handshake with
        // the acceptor needs.
        if (c instanceof HttpsURLConnection)
            ((HttpsURLConnection) c).setSSLSocketFactory(s_certs.context(true).getSocketFactory());
        for (int i = 0; i < headers.length; i += 2)
            c.setRequestProperty(headers[i], headers[i + 1]);
        // With content the request becomes a POST, as HttpURLConnection switches to POST once
        // output is enabled; without it, a GET.
        if (content != null)
        {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream())
            {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the response code sends the request and waits for the answer, so callers get a
        // finished exchange; error codes such as 404 are returned, not thrown.
        c.getResponseCode();
        return c;
    }

    private static String content(HttpURLConnection c) throws Exception
    {
        // Only for successful responses: getInputStream throws for error codes, which the tests
        // check through getResponseCode instead.
        try (InputStream in = c.getInputStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private Envelope next() throws Exception
    {
        return m_received.poll(5, TimeUnit.SECONDS);
    }

    private static String text(Envelope e) throws Exception
    {
        return new String(e.getMessage().getBody(), StandardCharsets.UTF_8);
    }

    /** A text message with the property X-Answer=42 to the queue of the subject. */
    private void send(String subject, progress.message.jclient.Message message) throws Exception
    {
        message.setStringProperty("X-Answer", "42");
        // substring(3) drops the three-character prefix, so "$Q.Q1" gives queue Q1 and
        // "$Q.WEB::orders" gives WEB::orders.
        message.setJMSDestination(new Queue(subject.substring(3), true));
        m_client.getDefaultSession().publishMs(message.getEnvelope(), 0, true, null);
    }

    private static TextMessage text(String text)
    {
        TextMessage message = new TextMessage();
        message.setText(text);
        return message;
    }

    @Test
    public void aRequestBecomesAMessageOfItsEntry() throws Exception
    {
        // The orders entry comes from the shipped file; these settings give it a priority, time to
        // live and delivery mode, and add an entry q that sends to queue Q1.
        start("/broker.properties", "T", "orders.Priority=7", "orders.TimeToLive=60000", "orders.DeliveryMode=PERSISTENT",
              "http.DIRECT_URLS=orders,q", "q.URL=/q", "q.DestinationQueue=Q1");
        ClientWireTest.subscribe(m_client, "orders.#", false);
        assertEquals(200, request("http", "/orders", "hello", "Content-Type", "text/plain", "X-Order", "7").getResponseCode());
        Envelope e = next();
        // The entry publishes on orders.in, which the orders.# subscription above matches.
        assertEquals("orders.in", e.getMessage().getSubject().getSubjectString());
        assertEquals("hello", text(e));
        // Request headers become message properties, and the entry adds the request URL and method
        // as X-HTTP- properties.
        assertEquals("7", e.getMessage().getProperties().get("X-Order"));
        assertEquals(progress.message.jclient.Message.TEXT, e.getMgram().getSidebandData().getBodyType());
        assertTrue(((String) e.getMessage().getProperties().get("X-HTTP-RequestURL")).endsWith("/orders"));
        assertEquals("POST", e.getMessage().getProperties().get("X-HTTP-RequestMethod"));
        assertEquals(7, e.getLabel().getPriority());
        assertTrue(e.getLabel().isPersistent());
        // A TimeToLive of 60000 ms puts the expiration about a minute ahead; the assertion allows
        // ten seconds of slack.
        assertTrue(e.getLabel().getExpirationTime() > System.currentTimeMillis() + 50000);
        // A path with no entry is answered 404.
        assertEquals(404, request("http", "/other", "x").getResponseCode());

        assertEquals(200, request("http", "/q", "queued").getResponseCode());
        // Opens a receiver on Q1 and asks for a message, so the request queued by the q entry is
        // delivered to m_received.
        m_client.getDefaultSession().openQueueReceiver("Q1", null);
        m_client.getDefaultSession().getQueueMessages("Q1", (short) 1, 1);
        assertEquals("queued", text(next()));
    }

    @Test
    public void aContentReplyIsAnsweredWithTheReply() throws Exception
    {
        // The ws entry runs in WS request mode with a short reply timeout, which makes the last
        // request of this test end in 504.
        start("/broker.properties", "T", "http.DIRECT_URLS=ask,ws", "ws.URL=/ws", "ws.DestinationTopic=orders.ask", "ws.RequestMode=WS",
              "ws.ContentReplyTimeout=1");
        ClientWireTest.subscribe(m_client, "orders.ask", false);
        // The POST blocks until it is answered, so it runs on another thread while this one reads
        // the question and sends the reply.
        CompletableFuture<HttpURLConnection> answer = CompletableFuture.supplyAsync(() -> post("/ask"));
        Envelope question = next();
        assertEquals("question", text(question));
        // The question carries its reply destination in REPLY_TO; the answer sent there becomes
        // the HTTP response, its X-Answer property a header and its text the body.
        send((String) question.getMessage().getProperties().get(progress.message.jclient.Message.REPLY_TO), text("answer"));
        HttpURLConnection c = answer.get(10, TimeUnit.SECONDS);
        assertEquals(200, c.getResponseCode());
        assertEquals("42", c.getHeaderField("X-Answer"));
        assertTrue(c.getContentType().startsWith("text/plain"));
        assertEquals("answer", content(c));

        answer = CompletableFuture.supplyAsync(() -> post("/ws"));
        // A plain message rather than a text message as the reply is answered with 500.
        send((String) next().getMessage().getProperties().get(progress.message.jclient.Message.REPLY_TO),
             new progress.message.jclient.Message());
        assertEquals(500, answer.get(10, TimeUnit.SECONDS).getResponseCode());
        // Nobody answers this request, so the entry gives up after its reply timeout with 504.
        assertEquals(504, post("/ws").getResponseCode());
    }

    private HttpURLConnection post(String path)
    {
        try
        {
            return request("http", path, "question", "Content-Type", "text/plain");
        }
        catch (Exception e)
        {
            // supplyAsync takes no checked exceptions, so a failure is wrapped and surfaces from
            // answer.get.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aReceiveIsAnsweredWithTheQueuesMessageOrAFile() throws Exception
    {
        start("/broker.properties", "T", "http.DIRECT_URLS=next,files");
        // The message is queued on Q1 before the GET, so the next entry has something to return at
        // once.
        send("$Q.Q1", text("waiting"));
        HttpURLConnection c = request("http", "/next", null);
        assertEquals(200, c.getResponseCode());
        assertEquals("waiting", content(c));
        c = request("http", "/files/broker.err", null);
        assertEquals(200, c.getResponseCode());
        // /files/broker.err is answered with exactly the bytes of
        // src/main/resources/errors/broker.err.
        assertEquals(new String(Files.readAllBytes(new java.io.File("src/main/resources/errors/broker.err").toPath())), content(c));
        // A path that climbs out of the directory with .. is refused with 403 instead of served.
        assertEquals(403, request("http", "/files/../broker.properties", null).getResponseCode());
        assertEquals(404, request("http", "/files/none", null).getResponseCode());
    }

    @Test
    public void theHttpsAcceptorServesItsEntriesToo() throws Exception
    {
        // Only the shipped settings: the https acceptor serves the same orders entry as http.
        start("/broker.properties", "T");
        ClientWireTest.subscribe(m_client, "orders.#", false);
        assertEquals(200, request("https", "/orders", "over https", "Content-Type", "text/plain").getResponseCode());
        assertEquals("over https", text(next()));
    }

    @Test
    public void securedEntriesTakeUsersOfBasicCredentialsAndOfCertificates() throws Exception
    {
        // Adds a user named client and puts it, together with the connecting user, in the writers
        // group; the third user stays out of it.
        start("/broker-secure.properties", "alice", "USERS=alice,bob,client", "client.USER_NAME=client", "client.PASSWORD=x",
              "writers.MEMBERS=alice,client");
        ClientWireTest.subscribe(m_client, "notes.#", false);
        String alice = "Basic " + Base64.getEncoder().encodeToString("alice:alice-secret".getBytes());
        // Valid Basic credentials of a member of writers are let through and published.
        assertEquals(200, request("http", "/notes", "by alice", "Authorization", alice).getResponseCode());
        assertEquals("by alice", text(next()));
        String wrong = "Basic " + Base64.getEncoder().encodeToString("alice:wrong".getBytes());
        // A wrong password and a missing Authorization header both get 401.
        assertEquals(401, request("http", "/notes", "x", "Authorization", wrong).getResponseCode());
        assertEquals(401, request("http", "/notes", "x").getResponseCode());
        String bob = "Basic " + Base64.getEncoder().encodeToString("bob:bob-secret".getBytes());
        // A user who authenticates but is not in writers gets 403.
        assertEquals(403, request("http", "/notes", "x", "Authorization", bob).getResponseCode());
        // No Authorization header here: over https the client certificate alone identifies the
        // user and is let through.
        assertEquals(200, request("https", "/notes/by-certificate", "by client").getResponseCode());
        assertEquals("by client", text(next()));
        // Only the two accepted requests produced messages.
        assertNull(m_received.poll());
    }

    @Test
    public void messagesToANodeOfHttpTypeArePosted() throws Exception
    {
        BlockingQueue<String> posted = new LinkedBlockingQueue<String>();
        // The local server records each request as one line of method, path, Content-Type,
        // X-Answer, Authorization and body, so one assertion checks them all.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            posted.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                       + " " + exchange.getRequestHeaders().getFirst("X-Answer") + " " + exchange.getRequestHeaders().getFirst("Authorization")
                       + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // -1 tells the server there is no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try
        {
            // A routing connection WEB of HTTP type pointing at the server's /in, with credentials
            // of its own.
            start("/broker.properties", "T", "ROUTING_CONNECTIONS=WEB", "WEB.CONNECTION_URLS=" + url + "/in", "WEB.USER_NAME=conn",
                  "WEB.USER_PASSWORD=pw");
            // Addressed to WEB::orders, the message goes out over the WEB connection as a POST.
            send("$Q.WEB::orders", text("routed"));
            String basic = "Basic " + Base64.getEncoder().encodeToString("conn:pw".getBytes());
            // Text goes out as text/plain with UTF-8, the X-Answer property as a header and the
            // connection's credentials as Basic authorization.
            assertEquals("POST /in text/plain; charset=UTF-8 42 " + basic + " routed", posted.poll(5, TimeUnit.SECONDS));
            TextMessage m = text("elsewhere");
            // Properties on the message replace the connection's URL and credentials for this
            // message only.
            m.setStringProperty("X-HTTP-DestinationURL", url + "/other");
            m.setStringProperty("X-HTTP-AuthUser", "u");
            m.setStringProperty("X-HTTP-AuthPassword", "p");
            send("$Q.WEB::orders", m);
            basic = "Basic " + Base64.getEncoder().encodeToString("u:p".getBytes());
            assertEquals("POST /other text/plain; charset=UTF-8 42 " + basic + " elsewhere", posted.poll(5, TimeUnit.SECONDS));
            // With AUTHENTICATED as user no Authorization header is sent at all, so the server
            // records null.
            m.setStringProperty("X-HTTP-AuthUser", "AUTHENTICATED");
            send("$Q.WEB::orders", m);
            assertEquals("POST /other text/plain; charset=UTF-8 42 null elsewhere", posted.poll(5, TimeUnit.SECONDS));
        }
        finally
        {
            // Stops the local server even when an assertion failed.
            server.stop(0);
        }
    }
}
