package progress.message.strm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.net.ISocket;

/**
 * Makes the buffered streams that a connection's listener reads from and its
 * sender writes to.
 */
public final class StreamFactory
{
    private StreamFactory()
    {
    }

    /**
     * @param initialBufferSize the stream's buffer size; the maximum and
     *        minimum bound it
     */
    public static InputStream getListenerInputStream(ISocket socket, int maxBufferSize, int minBufferSize,
                                                     int initialBufferSize, boolean unused)
        throws IOException
    {
        return new BufferedInputStream(socket.getInputStream(), bufferSize(maxBufferSize, minBufferSize, initialBufferSize));
    }

    public static OutputStream getSenderOutputStream(ISocket socket, int maxBufferSize, int minBufferSize,
                                                     int initialBufferSize, boolean unused)
        throws IOException
    {
        return new BufferedOutputStream(socket.getOutputStream(), bufferSize(maxBufferSize, minBufferSize, initialBufferSize));
    }

    private static int bufferSize(int max, int min, int initial)
    {
        return Math.max(min, Math.min(max, initial));
    }
}
