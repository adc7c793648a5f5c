package progress.message.ft;

import progress.message.util.VersionData;
import progress.message.zclient.ClientSecurityContext;

/**
 * ReplicationSessionContext defines the context of a replication
 * session (a protocol connection).  There is a token associated with the
 * conversion but that is really no more than the unique id from client
 * sessions.
 *
 */
class ReplicationSessionContext
{
    /**
     * The token is the session id both connections of a converted pair use to identify each other.
     */
    private long m_token = 0;
    private byte  m_peerVersion = -1;
    private ClientSecurityContext m_csc = null;
    private VersionData m_partnerProductVersion;

    ReplicationSessionContext(long token, byte peerVersion, ClientSecurityContext csc, VersionData partnerProductVersion)
    {
        m_token = token;
        m_peerVersion = peerVersion;
        m_csc = csc;
        m_partnerProductVersion = partnerProductVersion;
    }

    public long getSessionId()
    {
        return m_token;
    }

    public byte getPeerVersion()
    {
        return m_peerVersion;
    }
    public ClientSecurityContext getSecurityContext()
    {
        return m_csc;
    }
    public VersionData getPartnerProductVersion()
    {
        return m_partnerProductVersion;
    }
}
