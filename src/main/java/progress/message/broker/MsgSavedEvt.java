/*
 * Records a stored message as a log event. The constructor turns the mgram into bytes at once,
 * writeBodyToStream and readBodyFromStream carry cid, an optional queue name, the redelivered flag
 * and those bytes in one fixed order, and redo unserializes the bytes for
 * RecoveryMgr.redoMsgSaved. The no-argument constructor leaves the fields unset until
 * readBodyFromStream fills them.
 */
package progress.message.broker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IMgram;
import progress.message.zclient.EMgramFormatError;

/**
 * The event of a message stored: for a durable subscription, or for a
 * queue. The active broker of a replicated pair sends it to the standby,
 * which stores the message too.
 */
public class MsgSavedEvt extends LogEvent
{
    private long m_cid;
    private String m_queueName;
    private boolean m_redelivered;
    private byte[] m_mgram;

    /**
     * @param queueName the queue the message is stored for, or null for the client cid
     */
    MsgSavedEvt(long cid, String queueName, IMgram m, boolean redelivered) throws IOException
    {
        m_cid = cid;
        m_queueName = queueName;
        m_redelivered = redelivered;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The message is captured as bytes here, so the event keeps it as it was when stored.
        MgramSerializer.getMgramSerializer().serialize(bytes, m, false);
        m_mgram = bytes.toByteArray();
    }

    /** Used when reading an event back. */
    MsgSavedEvt()
    {
    }

    public short type()
    {
        return 10;
    }

    public long getClientID()
    {
        return m_cid;
    }

    protected int serializedSizeBody()
    {
        // Counts 8 for cid, a flag byte, 2 plus 2 per name character when a queue is named, the
        // redelivered byte, a 4-byte length and the mgram; no queue and a 100-byte mgram give 114.
        return 8 + 1 + (m_queueName == null ? 0 : 2 + 2 * m_queueName.length()) + 1 + 4 + m_mgram.length;
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        DataOutputStream out = new DataOutputStream(os);
        out.writeLong(m_cid);
        // The flag before the name lets the reader restore null, which writeUTF cannot write.
        out.writeBoolean(m_queueName != null);
        if (m_queueName != null)
            out.writeUTF(m_queueName);
        out.writeBoolean(m_redelivered);
        out.writeInt(m_mgram.length);
        out.write(m_mgram);
        out.flush();
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        DataInputStream din = new DataInputStream(in);
        m_cid = din.readLong();
        m_queueName = din.readBoolean() ? din.readUTF() : null;
        m_redelivered = din.readBoolean();
        // The length read first sizes the buffer; readFully then fails instead of leaving a
        // partial mgram.
        m_mgram = new byte[din.readInt()];
        din.readFully(m_mgram);
    }

    public void redo(RecoveryMgr rm)
    {
        try
        {
            rm.redoMsgSaved(m_cid, m_queueName, MgramSerializer.getMgramSerializer().unserialize(new ByteArrayInputStream(m_mgram)),
                            m_redelivered);
        }
        catch (IOException | EMgramFormatError e)
        {
            // An mgram that cannot be unserialized is skipped, reported only in debug mode, and
            // recovery goes on.
            if (DEBUG)
                debug("cannot redo " + this + ": " + e);
        }
    }

    public String toString()
    {
        return super.toString() + "Message stored for " + (m_queueName == null ? String.valueOf(m_cid) : m_queueName);
    }
}
