package com.bradetec.ws.security;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * Decides whether the certificate that signed a message is trusted, by the
 * certificates of a trust store.
 */
public abstract class X509TrustManager
{
    /** Takes the trust store that isTrusted looks in. */
    public abstract void init(KeyStore trustStore);

    public abstract boolean isTrusted(X509Certificate cert);

    /** Whether the certificate chain certs, signer first, is trusted. */
    public abstract boolean isTrusted(X509Certificate[] certs);

    public abstract boolean isTrusted(X509Certificate[] certs, KeyStore trustStore);
}
