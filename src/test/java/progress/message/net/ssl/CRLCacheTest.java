package progress.message.net.ssl;

import static org.junit.Assert.assertFalse;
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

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
    private static final String DP = "cn=crl,dc=example,dc=com";

    @Rule
    public TemporaryFolder m_dir = new TemporaryFolder();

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
        File crl = m_dir.newFile("ca.crl");
        Files.write(crl.toPath(), crl());
        File notACRL = m_dir.newFile("notes.txt");
        assertRevocation(new FSCRLStore(new FSCRLStoreParameters(m_dir.getRoot().getPath())));

        FSCRLStore list = new FSCRLStore(new FSCRLStoreParameters(notACRL.getPath() + "," + crl.getPath()));
        assertRevocation(list);
        assertNull(list.getCRLByIssuer("CN=Unknown CA"));
    }

    @Test
    public void revokedFromLdapBackupWhenPrimaryIsDown() throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add(new Entry("dc=example,dc=com", new Attribute("objectClass", "domain")));
        server.add(new Entry(DP, new Attribute("objectClass", "cRLDistributionPoint"), new Attribute("certificateRevocationList;binary", crl())));
        server.startListening();
        int down;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            down = closed.getLocalPort();
        }
        String backup = "ldap://127.0.0.1:" + server.getListenPort();
        CRLCachePolicy.addPolicy(null, DP, 3600, -1);
        try
        {
            LDAPCRLStore store = new LDAPCRLStore();
            store.setPrimaryCRLStoreParameters(new LDAPCRLStoreParameters("ldap://127.0.0.1:" + down, LDAPCRLStoreParameters.AUTH_NONE, null, null));
            store.setBackupCRLStoreParameters(new LDAPCRLStoreParameters(backup, LDAPCRLStoreParameters.AUTH_NONE, null, null));
            assertRevocation(store);

            LDAPCRLStore noPassword = new LDAPCRLStore();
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
            CRLCachePolicy.deletePolicy(DP);
            server.shutDown(true);
        }
    }
}
