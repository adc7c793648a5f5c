package progress.message.net.ssl;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A CA, the broker's certificate chain for IP:127.0.0.1 with its encrypted
 * PKCS #8 key, and a client key issued by the CA, made with openssl and
 * keytool in a new directory.
 */
public final class Certs
{
    public static final String PASSWORD = "secret";

    /**
     * Working directory of every run command, so the bare file names inside commands resolve here.
     */
    public final File dir;

    public Certs() throws Exception
    {
        dir = Files.createTempDirectory("certs").toFile();
        // Extension file passed by -extfile when signing both server and client certificates.
        Files.write(new File(dir, "ext").toPath(), "subjectAltName=IP:127.0.0.1\n".getBytes());
        // -nodes leaves ca.key unencrypted, and the certificates are valid for 2 days.
        run("openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 2 -subj /CN=TestCA");
        for (String name : new String[] {"server", "client"})
        {
            run("openssl req -newkey rsa:2048 -nodes -keyout " + name + ".key -out " + name + ".csr -subj /CN=" + name + "/O=Test");
            // -CAcreateserial creates the CA serial file on the first signing; the second signing
            // reuses it.
            run("openssl x509 -req -in " + name + ".csr -CA ca.pem -CAkey ca.key -CAcreateserial -out " + name + ".pem -days 2 -extfile ext");
        }
        // Only server.p8 is encrypted with PASSWORD; server.key stays plain for the conversion.
        run("openssl pkcs8 -topk8 -v2 aes-256-cbc -passout pass:" + PASSWORD + " -in server.key -out server.p8");
        // Leaf first, then the CA, so the chain runs from the server certificate up to its issuer.
        Files.write(file("chain.pem").toPath(), (new String(Files.readAllBytes(file("server.pem").toPath()))
            + new String(Files.readAllBytes(file("ca.pem").toPath()))).getBytes());
        run("openssl pkcs12 -export -in client.pem -inkey client.key -out client.p12 -passout pass:" + PASSWORD);
        // Uses keytool from the running JVM's java.home rather than the PATH.
        run(System.getProperty("java.home") + "/bin/keytool -importcert -noprompt -alias ca -file ca.pem -keystore trust.p12 -storetype PKCS12 -storepass " + PASSWORD);
        // Directory that holds only the CA certificate, used as the acceptor's CA certificates
        // directory.
        new File(dir, "cas").mkdir();
        Files.copy(file("ca.pem").toPath(), new File(dir, "cas/ca.pem").toPath());
    }

    public File file(String name)
    {
        return new File(dir, name);
    }

    public void run(String command) throws Exception
    {
        // Splits on single spaces, so no argument may contain a space; output and errors go to
        // "log", which each run overwrites.
        Process p = new ProcessBuilder(command.split(" ")).directory(dir).redirectErrorStream(true)
            .redirectOutput(new File(dir, "log")).start();
        // Any non-zero exit fails the test, with the command as the message.
        assertEquals(command, 0, p.waitFor());
    }

    /**
     * The settings of a TLS acceptor at url with the broker's chain and key,
     * requiring client certificates of the CA if clientAuth.
     */
    public void acceptor(java.util.Properties settings, String name, String url, boolean clientAuth)
    {
        // Every key is prefixed with the acceptor name, matching the names listed in ACCEPTORS.
        settings.setProperty(name + ".ACCEPTOR_URL", url);
        settings.setProperty(name + ".SSL_CERTIFICATE_CHAIN", file("chain.pem").getPath());
        settings.setProperty(name + ".SSL_PRIVATE_KEY", file("server.p8").getPath());
        settings.setProperty(name + ".SSL_PRIVATE_KEY_PASSWORD", PASSWORD);
        if (clientAuth)
        {
            settings.setProperty(name + ".SSL_CLIENT_AUTHENTICATION", "true");
            settings.setProperty(name + ".SSL_CA_CERTIFICATES_DIR", file("cas").getPath());
        }
    }

    /** A TLS context that trusts the CA, and shows the client key if withKey. */
    public SSLContext context(boolean withKey) throws Exception
    {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(new FileInputStream(file("trust.p12")), PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(file("client.p12")), PASSWORD.toCharArray());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; a null SecureRandom selects the
        // default source.
        ctx.init(withKey ? kmf.getKeyManagers() : null, tmf.getTrustManagers(), null);
        return ctx;
    }
}
