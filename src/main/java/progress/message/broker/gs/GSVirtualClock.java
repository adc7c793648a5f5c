package progress.message.broker.gs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The time of a global subscription request at its home broker: the start
 * of that broker and a count that grows with each request it makes, so that
 * a request made later, also after a restart, has a later clock.
 */
public final class GSVirtualClock
{
    private final long m_epoch;
    private final long m_count;

    public GSVirtualClock(long epoch, long count)
    {
        m_epoch = epoch;
        m_count = count;
    }

    /** Whether this request was made before that of other. */
    public boolean isOlderThan(GSVirtualClock other)
    {
        return m_epoch < other.m_epoch || (m_epoch == other.m_epoch && m_count < other.m_count);
    }

    public void serialize(DataOutput out) throws IOException
    {
        out.writeLong(m_epoch);
        out.writeLong(m_count);
    }

    public static GSVirtualClock unserialize(DataInput in) throws IOException
    {
        return new GSVirtualClock(in.readLong(), in.readLong());
    }

    public String toString()
    {
        return m_epoch + ":" + m_count;
    }
}
