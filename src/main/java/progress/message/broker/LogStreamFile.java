package progress.message.broker;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file read and written as streams, each at its own position: a
 * LogInputStream from the start, and a LogOutputStream that may seek. sync
 * forces what was written to the disk.
 */
public class LogStreamFile
{
    private final RandomAccessFile m_file;

    /** Opens the file of the given name, making it if it does not exist. */
    public LogStreamFile(String name) throws IOException
    {
        m_file = new RandomAccessFile(name, "rw");
    }

    /** A stream that reads the file from its start. */
    public LogInputStream getInputStream()
    {
        return new LogInputStream(this);
    }

    /** A stream that writes the file from its start. */
    public LogOutputStream getOutputStream()
    {
        return new LogOutputStream(this);
    }

    public void sync() throws IOException
    {
        m_file.getFD().sync();
    }

    public void close() throws IOException
    {
        m_file.close();
    }

    /** Reads up to len bytes at pos; -1 at the end of the file. */
    synchronized int read(long pos, byte[] b, int off, int len) throws IOException
    {
        m_file.seek(pos);
        return m_file.read(b, off, len);
    }

    synchronized void write(long pos, byte[] b, int off, int len) throws IOException
    {
        m_file.seek(pos);
        m_file.write(b, off, len);
    }
}
