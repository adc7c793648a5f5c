package progress.message.broker;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a LogStreamFile from its start, or from where seek puts it.
 */
public class LogOutputStream extends OutputStream
{
    private final LogStreamFile m_file;
    private long m_pos = 0;

    LogOutputStream(LogStreamFile file)
    {
        m_file = file;
    }

    /** Writes from pos on. */
    public void seek(long pos)
    {
        m_pos = pos;
    }

    public void write(int b) throws IOException
    {
        write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        m_file.write(m_pos, b, off, len);
        m_pos += len;
    }
}
