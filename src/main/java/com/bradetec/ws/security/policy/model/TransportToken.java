package com.bradetec.ws.security.policy.model;

/**
 * A policy's TransportToken assertion, with the token of the transport it
 * names, if it is an HttpsToken.
 */
public class TransportToken
{
    private final HttpsToken m_httpsToken;

    /** @param httpsToken null if it names another token */
    public TransportToken(HttpsToken httpsToken)
    {
        m_httpsToken = httpsToken;
    }

    public HttpsToken getHttpsToken()
    {
        return m_httpsToken;
    }
}
