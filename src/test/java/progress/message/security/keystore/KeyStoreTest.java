/*
 * Round-trips the product's own KeyStore: it generates an RSA key for "broker", imports a PEM
 * certificate as "ca", saves the store with a password and loads it back. The test checks that the
 * key, its CSR and the certificate survive the round trip. Both adding an alias that already
 * exists and loading with a wrong password must raise EKeyStoreException.
 */
package progress.message.security.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

import progress.message.security.cert.X500Name;

public class KeyStoreTest
{
    @Test
    public void savedStoreLoadsBackWithItsPasswordOnly() throws Exception
    {
        KeyStore store = KeyStore.newStore();
        // 1024-bit RSA key whose subject is this distinguished name.
        store.keygen("broker", KeyStore.RSA, 1024, new X500Name("CN=broker,O=example"));
        try (InputStream cert = getClass().getResourceAsStream("/progress/message/net/ssl/good.pem"))
        {
            // Reuses the PEM certificate from the SSL test resources, read in BASE64 form.
            store.importCertificate("ca", cert, KeyStore.BASE64);
        }
        try
        {
            store.add("broker");
            fail("an alias that exists was added");
        }
        catch (EKeyStoreException e)
        {
        }
        assertTrue(store.hasKey("broker"));

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        store.save(saved, "secret");
        KeyStore loaded = KeyStore.load(new ByteArrayInputStream(saved.toByteArray()), "secret");
        assertTrue(loaded.hasKey("broker"));
        // Key generation also leaves a CSR for the alias, and the CSR survives saving and loading.
        assertTrue(loaded.hasCSR("broker"));
        assertEquals("CN=good", loaded.getCertificate("ca")[0].getCertificate().getSubjectX500Principal().getName());
        try
        {
            KeyStore.load(new ByteArrayInputStream(saved.toByteArray()), "wrong");
            fail("loaded with a wrong password");
        }
        catch (EKeyStoreException e)
        {
        }
    }
}
