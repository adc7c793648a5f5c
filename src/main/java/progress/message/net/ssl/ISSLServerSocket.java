package progress.message.net.ssl;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * A listening socket of an ISSLImpl.
 */
public interface ISSLServerSocket
{
    public ServerSocket getImpl();

    /** The next connection; its handshake runs when it is first used. */
    public ISSLSocket accept() throws IOException;

    public void setSoTimeout(int timeout) throws IOException;
}
