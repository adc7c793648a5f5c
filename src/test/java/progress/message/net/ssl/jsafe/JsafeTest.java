/*
 * Runs a broker whose TLS comes from jsafeSSLImpl, chosen by a system property. The broker has two
 * MQTT-over-TLS acceptors, one of which requires client certificates, and Paho clients pass a
 * message through them. A second test checks that jsafeSSLImpl.loadCertificate reads PEM, DER and
 * PKCS #7 files and returns null for other content. Certificates are made once per class by Certs
 * and shared by both tests.
 */
package progress.message.net.ssl.jsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bradetec.mf.container.Launcher;
import com.bradetec.mq.components.BrokerComponent;

import progress.message.broker.AcceptorHolder;
import progress.message.net.ssl.Certs;
import progress.message.net.ssl.ProgressSslSocketFactory;

/**
 * TLS through the JSAFE implementation, selected by its JVM setting.
 */
public class JsafeTest
{
    /**
     * Created once in makeCerts and used by every test in the class.
     */
    private static Certs s_certs;

    @BeforeClass
    public static void makeCerts() throws Exception
    {
        s_certs = new Certs();
    }

    /**
     * withKey decides whether the client presents the client certificate during the handshake.
     */
    private static MqttConnectOptions options(boolean withKey) throws Exception
    {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setSocketFactory(s_certs.context(withKey).getSocketFactory());
        return options;
    }

    @Test
    public void mqttsAcceptorsRunTlsThroughJsafe() throws Exception
    {
        // Set before the broker starts so that getSSLImpl returns the JSAFE implementation;
        // cleared in finally so it cannot affect other tests.
        System.setProperty(ProgressSslSocketFactory.SSL_PROVIDER_CLASS, jsafeSSLImpl.class.getName());
        BrokerComponent component = new BrokerComponent();
        try
        {
            assertTrue(ProgressSslSocketFactory.getSSLImpl() instanceof jsafeSSLImpl);
            Properties settings = new Properties();
            settings.setProperty("BROKER_NAME", "JsafeBroker");
            settings.setProperty("ACCEPTORS", "open, auth");
            // Port 0 binds free ports; the real ports are read back from each acceptor's server
            // socket once the broker has started.
            s_certs.acceptor(settings, "open", "mqtts://127.0.0.1:0", false);
            s_certs.acceptor(settings, "auth", "mqtts://127.0.0.1:0", true);
            component.init(Launcher.createContext(settings));
            component.start();
            String open = "ssl://127.0.0.1:" + AcceptorHolder.getAcceptorHolder().getAcceptor("open").getServerSocket().getPort();
            String auth = "ssl://127.0.0.1:" + AcceptorHolder.getAcceptorHolder().getAcceptor("auth").getServerSocket().getPort();
            BlockingQueue<String> q = new LinkedBlockingQueue<String>();
            MqttClient sub = new MqttClient(open, "sub", new MemoryPersistence());
            sub.connect(options(false));
            // Subscribes at QoS 1 to everything under "a/" and queues each delivery as "topic
            // payload".
            sub.subscribe("a/#", 1, (topic, m) -> q.add(topic + " " + new String(m.getPayload())));
            MqttClient pub = new MqttClient(auth, "pub", new MemoryPersistence());
            try
            {
                // The client-authentication acceptor must refuse a client that presents no
                // certificate.
                pub.connect(options(false));
                fail("connected without a client certificate");
            }
            catch (MqttException expected)
            {
            }
            // The same client object connects again, this time presenting the CA-issued client
            // key.
            pub.connect(options(true));
            pub.publish("a/b", new MqttMessage("through jsafe".getBytes()));
            // Waits up to 5 seconds for the subscriber to receive the message.
            assertEquals("a/b through jsafe", q.poll(5, TimeUnit.SECONDS));
            pub.disconnect();
            sub.disconnect();
        }
        finally
        {
            // Stops the broker even when an assertion fails.
            component.stop();
            System.clearProperty(ProgressSslSocketFactory.SSL_PROVIDER_CLASS);
        }
    }

    @Test
    public void certificatesLoadFromPemDerAndPkcs7() throws Exception
    {
        s_certs.run("openssl x509 -in ca.pem -outform DER -out ca.der");
        // Builds a certificate-only PKCS #7 bundle from the server-plus-CA chain.
        s_certs.run("openssl crl2pkcs7 -nocrl -certfile chain.pem -out chain.p7b");
        Files.write(s_certs.file("junk").toPath(), "no certificate".getBytes());
        jsafeSSLImpl impl = new jsafeSSLImpl();
        assertEquals("CN=TestCA", ((jsafeX509Certificate) impl.loadCertificate(s_certs.file("ca.pem"))).getSubjectDN().getName());
        assertEquals("CN=TestCA", ((jsafeX509Certificate) impl.loadCertificate(s_certs.file("ca.der"))).getSubjectDN().getName());
        // For the bundle, the server certificate, which comes first in chain.pem, is the one
        // returned.
        assertEquals("O=Test,CN=server", ((jsafeX509Certificate) impl.loadCertificate(s_certs.file("chain.p7b"))).getSubjectDN().getName());
        // Content that is not a certificate yields null instead of an exception.
        assertNull(impl.loadCertificate(s_certs.file("junk")));
    }
}
