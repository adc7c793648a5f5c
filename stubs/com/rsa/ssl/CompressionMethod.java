/*
 * Stand-in for RSA's SSL-J toolkit (outside code, proprietary): a TLS
 * compression method. The JDK's TLS, which carries out this stand-in,
 * compresses nothing, so a socket has none.
 */
package com.rsa.ssl;

public class CompressionMethod
{
    private final String m_name;

    public CompressionMethod(String name)
    {
        m_name = name;
    }

    public String getCompressionMethodName()
    {
        return m_name;
    }
}
