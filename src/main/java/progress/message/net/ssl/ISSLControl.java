package progress.message.net.ssl;

import java.util.Vector;

/**
 * The TLS settings of a client or a server, for its ISSLImpl. Each
 * configure method answers whether it could take its settings.
 */
public interface ISSLControl
{
    /**
     * Own certificate chain and private key.
     *
     * @param chain the file of the chain, own certificate first
     * @param chainForm the chain's form: LIST, the certificates PEM one after
     *        the other (or one DER certificate)
     * @param key the file of the private key
     * @param keyForm the key's form: PKCS8, PEM or DER
     * @param password the key's password if it is encrypted, or null
     */
    public boolean configureKeyAndCertificate(String chain, String chainForm, String key, String keyForm,
                                              String password);

    /**
     * @param cipherSuites the names of the suites to enable, or null for the
     *        implementation's defaults
     */
    public boolean configureCipherSuites(Vector cipherSuites);

    /**
     * Trusts the peers whose chains end in a CA certificate of the files of
     * caCertsDir; a server requires its clients' certificates.
     *
     * @param crls the CRLs that refuse a revoked certificate, or null
     */
    public boolean configureTrustDecider(String caCertsDir, CRLCache crls);

    /** The implementation's own form of these settings. */
    public Object getContext();

    public void setDebug(boolean on);
}
