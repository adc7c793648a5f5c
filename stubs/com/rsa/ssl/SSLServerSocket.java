/*
 * Stand-in for RSA's SSL-J toolkit (outside code, proprietary): a listening
 * socket whose connections are the server ends of TLS sockets.
 */
package com.rsa.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SSLServerSocket extends ServerSocket
{
    private final SSLParams m_params;

    /**
     * @param bindAddr the address to listen on, or null for every one
     */
    public SSLServerSocket(int port, int backlog, InetAddress bindAddr, SSLParams params) throws IOException
    {
        super(port, backlog, bindAddr);
        m_params = params;
    }

    /** The next connection, as an SSLSocket whose handshake has not run. */
    public Socket accept() throws IOException
    {
        return new SSLSocket(super.accept(), m_params, false);
    }
}
