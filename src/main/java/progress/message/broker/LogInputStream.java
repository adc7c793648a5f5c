package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a LogStreamFile from its start, and tells how far it read.
 */
public class LogInputStream extends InputStream
{
    private final LogStreamFile m_file;
    private long m_pos = 0;

    LogInputStream(LogStreamFile file)
    {
        m_file = file;
    }

    /** The position in the file of the next byte to read. */
    public long getFilePointer()
    {
        return m_pos;
    }

    public int read() throws IOException
    {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        int n = m_file.read(m_pos, b, off, len);
        if (n > 0)
            m_pos += n;
        return n;
    }
}
