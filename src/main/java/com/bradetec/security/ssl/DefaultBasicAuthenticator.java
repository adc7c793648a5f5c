package com.bradetec.security.ssl;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers a proxy's request for credentials with the configured user name
 * and password (HTTP Basic authentication).
 */
public class DefaultBasicAuthenticator extends Authenticator
{
    private final String m_username;
    private final String m_password;

    public DefaultBasicAuthenticator(String username, String password)
    {
        m_username = username;
        m_password = password;
    }

    protected PasswordAuthentication getPasswordAuthentication()
    {
        if (getRequestorType() != RequestorType.PROXY)
            return null;
        return new PasswordAuthentication(m_username, m_password.toCharArray());
    }
}
