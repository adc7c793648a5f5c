package progress.message.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection's socket: a network socket, or the pipe of an internal
 * connection.
 */
public interface ISocket
{
    public InputStream getInputStream() throws IOException;

    public OutputStream getOutputStream() throws IOException;

    /** Read timeout in milliseconds; 0 waits forever. */
    public void setSoTimeout(int timeout) throws IOException;

    /** The transport's own handshake, for TLS the TLS handshake. */
    public void startTransportHandshake() throws IOException;

    /** The broker protocol's handshake, where the transport has one. */
    public void startProgressHandshake() throws IOException;

    /** The address of the peer. */
    public String getRemoteAddress();

    public void close() throws IOException;
}
