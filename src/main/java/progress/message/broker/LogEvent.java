package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.zclient.DebugObject;

/**
 * An event of the broker's recovery log. In the log each event is a 14-byte
 * header (short type, long sequence number, int body length) and the body
 * its subclass writes. Replay rebuilds an event by its type code with the
 * subclass's no-argument constructor and readBodyFromStream, then redoes it.
 */
public abstract class LogEvent extends DebugObject
{
    /** The length of the header. */
    static final int HEADER_LENGTH = 14;

    private long m_seqNo = -1;
    private boolean m_replicateOnly = false;

    /** The type code that names the event's class in the log. */
    public abstract short type();

    protected abstract int memSizeBody();

    protected abstract int streamSizeBody();

    protected abstract int serializedSizeBody();

    /**
     * Writes the body as the log keeps it.
     *
     * @exception ELogEventTooLong if it takes more than maxbytes
     */
    protected abstract void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong;

    protected abstract void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException;

    protected abstract void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException;

    /** Does again, at replay, what the event records. */
    public abstract void redo(RecoveryMgr rm);

    /** Its sequence number in the log, -1 until the log takes it. */
    public long getSeqNo()
    {
        return m_seqNo;
    }

    void setSeqNo(long seqNo)
    {
        m_seqNo = seqNo;
    }

    /** How many sequence numbers it takes. */
    public int getNumSeqNos()
    {
        return 1;
    }

    /**
     * Marks the event as one for the standby broker of a replicated pair
     * alone, not for the local log.
     */
    public void setReplicateOnly(boolean replicateOnly)
    {
        m_replicateOnly = replicateOnly;
    }

    public boolean isReplicateOnly()
    {
        return m_replicateOnly;
    }

    /** Called once the event is written to the log. */
    protected void onFlush()
    {
    }

    public String toString()
    {
        return "LogEvent " + type() + " #" + m_seqNo + ": ";
    }
}
