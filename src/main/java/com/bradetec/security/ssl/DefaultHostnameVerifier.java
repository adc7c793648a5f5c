package com.bradetec.security.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Takes any host name for the one in the server's certificate, where the
 * user asked for no such check.
 */
public class DefaultHostnameVerifier implements HostnameVerifier
{
    public boolean verify(String hostname, SSLSession session)
    {
        return true;
    }
}
