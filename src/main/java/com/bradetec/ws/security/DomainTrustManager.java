package com.bradetec.ws.security;

import java.security.Principal;
import java.security.cert.X509Certificate;

/**
 * Authenticates the users of a security domain by their certificates.
 */
public interface DomainTrustManager
{
    /** The user whom the certificate proves, or null. */
    public Principal isTrusted(X509Certificate cert);

    /** The user whom the certificate chain, user first, proves, or null. */
    public Principal isTrusted(X509Certificate[] certs);
}
