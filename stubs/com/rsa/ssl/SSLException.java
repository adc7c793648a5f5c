/*
 * Stand-in for RSA's SSL-J toolkit (outside code, proprietary): the toolkit's
 * TLS failure.
 */
package com.rsa.ssl;

import java.io.IOException;

public class SSLException extends IOException
{
    public SSLException(String reason)
    {
        super(reason);
    }
}
