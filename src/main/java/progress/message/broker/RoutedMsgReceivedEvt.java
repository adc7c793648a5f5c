package progress.message.broker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The event of a message received from a routing node: the node, the
 * tracking number the message has there, and the highest tracking number
 * stored then. The active broker of a replicated
 * pair sends it to the standby, which keeps it too, so that it drops that
 * message if the node sends it again.
 */
public class RoutedMsgReceivedEvt extends LogEvent
{
    private String m_node;
    private long m_tracking;
    private long m_stored;

    /** @param stored the highest tracking number the store held then */
    RoutedMsgReceivedEvt(String node, long tracking, long stored)
    {
        m_node = node;
        m_tracking = tracking;
        m_stored = stored;
    }

    /** Used when reading an event back. */
    RoutedMsgReceivedEvt()
    {
    }

    public short type()
    {
        return 11;
    }

    protected int serializedSizeBody()
    {
        return 2 + 2 * m_node.length() + 16;
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        DataOutputStream out = new DataOutputStream(os);
        out.writeUTF(m_node);
        out.writeLong(m_tracking);
        out.writeLong(m_stored);
        out.flush();
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        DataInputStream din = new DataInputStream(in);
        m_node = din.readUTF();
        m_tracking = din.readLong();
        m_stored = din.readLong();
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoRoutedMsgReceived(m_node, m_tracking, m_stored);
    }

    public String toString()
    {
        return super.toString() + "Message " + m_tracking + " received from node " + m_node;
    }
}
