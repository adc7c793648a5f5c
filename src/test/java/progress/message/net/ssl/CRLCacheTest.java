/*
 * Checks CRL-based revocation answers from CRLCache with CRLs served from the file system, from an
 * in-memory LDAP directory and from a store keyed by distribution point, and checks the cache's
 * lifecycle. assertRevocation wraps one store in a new cache, expects revoked.pem revoked and
 * good.pem not, and closes the cache. Tests that register a CRLCachePolicy for DP through static
 * calls delete it in finally, so it cannot reach later tests. The last test counts live "CRLCache
 * updater" threads to show that a failed MQTT TLS acceptor leaves none running.
 */
package progress.message.net.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import progress.message.broker.mqtt.MqttSSLAcceptor;
import progress.message.net.ESocketConfigException;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/**
 * The test data: certificates "CN=good" (serial 1) and "CN=revoked" (serial 2)
 * of "CN=Test CA,DC=example,DC=com", and that CA's DER CRL, which lists serial 2.
 */
public class CRLCacheTest
{
    /**
     * Distribution point under which the LDAP directory holds the CRL and for which byDP returns
     * it.
     */
    private static final String DP = "cn=crl,dc=example,dc=com";

    @Rule
    public TemporaryFolder m_dir = new TemporaryFolder();

    /**
     * Resources resolve next to this class's package on the classpath.
     */
    private static byte[] crl() throws Exception
    {
        try (InputStream in = CRLCacheTest.class.getResourceAsStream("ca.crl"))
        {
            return in.readAllBytes();
        }
    }

    private static X509Certificate cert(String name) throws Exception
    {
        try (InputStream in = CRLCacheTest.class.getResourceAsStream(name))
        {
            return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    private static void assertRevocation(CRLStore store) throws Exception
    {
        // A new cache for each store, closed in finally even when an assertion fails.
        CRLCache cache = new CRLCache(new CRLStore[] {store});
        try
        {
            assertTrue(cache.isRevoked(cert("revoked.pem")));
            assertFalse(cache.isRevoked(cert("good.pem")));
        }
        finally
        {
            cache.close();
        }
    }

    @Test
    public void revokedFromDirectoryAndFromFileList() throws Exception
    {
        // The directory also gets an empty non-CRL file, which the directory store must pass over
        // without failing.
        File crl = m_dir.newFile("ca.crl");
        Files.write(crl.toPath(), crl());
        File notACRL = m_dir.newFile("notes.txt");
        assertRevocation(new FSCRLStore(new FSCRLStoreParameters(m_dir.getRoot().getPath())));

        // A comma-separated file list with the non-CRL file first must still yield the CRL.
        FSCRLStore list = new FSCRLStore(new FSCRLStoreParameters(notACRL.getPath() + "," + crl.getPath()));
        assertRevocation(list);
        // An issuer with no CRL gives null rather than an exception.
        assertNull(list.getCRLByIssuer("CN=Unknown CA"));
    }

    @Test
    public void revokedFromLdapBackupWhenPrimaryIsDown() throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // A null schema turns off schema checking, so entries such as cn=empty without an
        // objectClass can be added.
        config.setSchema(null);
        // Port 0 lets the server pick a free loopback port.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        // With at most 4 connections, the six repeated lookups below pass only if each one
        // releases its connection.
        config.setMaxConnections(4);
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add(new Entry("dc=example,dc=com", new Attribute("objectClass", "domain")));
        server.add(new Entry(DP, new Attribute("objectClass", "cRLDistributionPoint"), new Attribute("certificateRevocationList;binary", crl())));
        server.add(new Entry("cn=empty,dc=example,dc=com"));
        server.startListening();
        // Binds a free port and closes it at once, so the primary URL points at a port that
        // nothing is listening on.
        int down;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            down = closed.getLocalPort();
        }
        String backup = "ldap://127.0.0.1:" + server.getListenPort();
        // Registers a policy for DP so the cache looks the CRL up by distribution point.
        CRLCachePolicy.addPolicy(null, DP, 3600, -1);
        try
        {
            LDAPCRLStore store = new LDAPCRLStore();
            // The primary cannot be reached, so revocation answers must come from the backup.
            store.setPrimaryCRLStoreParameters(new LDAPCRLStoreParameters("ldap://127.0.0.1:" + down, LDAPCRLStoreParameters.AUTH_NONE, null, null));
            store.setBackupCRLStoreParameters(new LDAPCRLStoreParameters(backup, LDAPCRLStoreParameters.AUTH_NONE, null, null));
            assertRevocation(store);
            // each lookup closes its connection; an entry without attributes holds no CRL
            for (int i = 0; i < 6; i++)
                assertNotNull(store.getCRLByDP(DP));
            assertNull(store.getCRLByDP("cn=empty,dc=example,dc=com"));

            LDAPCRLStore noPassword = new LDAPCRLStore();
            // Simple authentication with a bind DN but a null password, which init must reject.
            noPassword.setPrimaryCRLStoreParameters(new LDAPCRLStoreParameters(backup, LDAPCRLStoreParameters.AUTH_SIMPLE, "cn=admin,dc=example,dc=com", null));
            try
            {
                noPassword.init();
                fail("simple authentication without a password was taken");
            }
            catch (InvalidCRLStoreParametersException e)
            {
            }
        }
        finally
        {
            // Removes the global policy and stops the server even when the test fails.
            CRLCachePolicy.deletePolicy(DP);
            server.shutDown(true);
        }
    }

    /** A store that has the CRL at DP, fetched only when a policy asks for it. */
    private static CRLStore byDP()
    {
        // Lifecycle methods do nothing and issuer lookups return null, so the CRL can only be
        // reached through a DP policy.
        return new CRLStore()
        {
            public void init()
            {
            }

            public void cleanup()
            {
            }

            public void bind(CRLCache cache)
            {
            }

            public byte[] getCRLByIssuer(String issuerName)
            {
                return null;
            }

            public byte[] getCRLByDP(String distributionPoint)
            {
                try
                {
                    return DP.equals(distributionPoint) ? crl() : null;
                }
                catch (Exception e)
                {
                    // crl() throws checked exceptions, which this method's signature does not
                    // declare, so they are rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
        };
    }

    @Test
    public void aCacheStillTakesPoliciesAfterAnotherCloses() throws Exception
    {
        CRLCache first = new CRLCache(new CRLStore[] {byDP()});
        CRLCache second = new CRLCache(new CRLStore[] {byDP()});
        // The first cache is closed before the policy exists, so only the still-open second cache
        // can act on the new policy.
        first.close();
        CRLCachePolicy.addPolicy(null, DP, 3600, -1);
        try
        {
            assertTrue(second.isRevoked(cert("revoked.pem")));
            // A closed cache reports the certificate as not revoked.
            assertFalse(first.isRevoked(cert("revoked.pem")));
        }
        finally
        {
            CRLCachePolicy.deletePolicy(DP);
            second.close();
        }
    }

    /**
     * Counts live threads by their exact name, across the whole JVM.
     */
    private static int updaters()
    {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("CRLCache updater") && t.isAlive())
                n++;
        return n;
    }

    @Test
    public void anAcceptorWithAWrongKeyStorePasswordLeavesNoUpdater() throws Exception
    {
        File crl = m_dir.newFile("ca.crl");
        Files.write(crl.toPath(), crl());
        File keyStore = m_dir.newFile("good.p12");
        try (InputStream in = CRLCacheTest.class.getResourceAsStream("good.p12"))
        {
            Files.write(keyStore.toPath(), in.readAllBytes());
        }
        Properties props = new Properties();
        props.setProperty("SSL_KEYSTORE", keyStore.getPath());
        // Only the key store password is wrong; the CRL directory is valid, so setup could reach
        // the point of starting a CRL cache.
        props.setProperty("SSL_KEYSTORE_PASSWORD", "wrong");
        props.setProperty("SSL_CRL_STORE_DIR", m_dir.getRoot().getPath());
        // Threads from earlier tests may still be running, so the count is compared with this
        // baseline.
        int before = updaters();
        try
        {
            new MqttSSLAcceptor("bad", "mqtts://127.0.0.1:0", null, false, null, null, props).createServerSocket();
            fail("opened with a wrong key store password");
        }
        catch (ESocketConfigException expected)
        {
        }
        // Gives a thread started during the failed setup time to appear before counting.
        Thread.sleep(200);
        // An updater of an earlier test may end meanwhile; none may start.
        assertTrue("an updater was left", updaters() <= before);
    }
}
