package progress.message.ft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.zclient.ClientSecurityContext;

/**
 * A client of the active broker as its dynamic sync copies it to the
 * standby: its id, who it is, whether it is a broker of the collective, and
 * when it connected.
 */
public class ClientContextDescriptor
{
    private static final short VERSION = 1;

    private long m_clientId;
    private ClientSecurityContext m_csc;
    private boolean m_interbroker;
    private long m_lastConnectedTime;

    ClientContextDescriptor()
    {
    }

    public ClientContextDescriptor(long clientId, ClientSecurityContext csc, boolean interbroker, long lastConnectedTime)
    {
        m_clientId = clientId;
        m_csc = csc;
        m_interbroker = interbroker;
        m_lastConnectedTime = lastConnectedTime;
    }

    long getClientId()
    {
        return m_clientId;
    }

    ClientSecurityContext getCSC()
    {
        return m_csc;
    }

    boolean getInterbroker()
    {
        return m_interbroker;
    }

    long getLastConnectedTime()
    {
        return m_lastConnectedTime;
    }

    /** Writes it in the form of the given version (1). */
    void writeToStream(DataOutput out, short version) throws IOException
    {
        out.writeShort(version);
        out.writeLong(m_clientId);
        m_csc.writeToStream(out);
        out.writeBoolean(m_interbroker);
        out.writeLong(m_lastConnectedTime);
    }

    /**
     * Reads it in the form of the given version, or of the one written
     * before it if version is -1.
     */
    void readFromStream(DataInput in, short version) throws IOException
    {
        short written = in.readShort();
        if (version < 0)
            version = written;
        if (version != VERSION)
            throw new IOException("client context of version " + version);
        m_clientId = in.readLong();
        m_csc = ClientSecurityContext.readFromStream(in);
        m_interbroker = in.readBoolean();
        m_lastConnectedTime = in.readLong();
    }

    public String toString()
    {
        return "client " + m_clientId + " " + m_csc;
    }
}
