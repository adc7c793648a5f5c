/*
 * Stand-in for RSA's SSL-J toolkit (outside code, proprietary): a TLS cipher
 * suite, by its standard name.
 */
package com.rsa.ssl;

public class CipherSuite
{
    private final String m_name;

    public CipherSuite(String name)
    {
        m_name = name;
    }

    public String getCipherSuiteName()
    {
        return m_name;
    }
}
