/*
 * Holds this package's message texts as pairs of a key and a TranslatableString, which
 * prAccessor.getString reads; they report failures to load the certificate chain, the private key
 * or the CA certificates, and to enable cipher suites.
 */
package progress.message.net;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources
{
    public Object[][] getContents()
    {
        // Hands out the shared table itself, not a copy, so a caller that changes it changes the
        // texts for every user.
        return contents;
    }

    private static final Object[][] contents =
    {
        {"CertLoadFailure", new TranslatableString("Unable to load the certificate chain (SSL_CERTIFICATE_CHAIN) or the private key (SSL_PRIVATE_KEY)", "ProgressSslSocketFactory", 80.0, "", true)},
        {"CipherSuiteConfig", new TranslatableString("Unable to enable the cipher suites ", "ProgressSslSocketFactory", 40.0, "", true)},
        {"CACertLoadFailure", new TranslatableString("Unable to load the CA certificates (SSL_CA_CERTIFICATES_DIR)", "ProgressSslSocketFactory", 60.0, "", true)}
    };
}
