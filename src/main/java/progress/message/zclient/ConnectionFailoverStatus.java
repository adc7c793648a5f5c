package progress.message.zclient;

/**
 * What a broker tells a connected client about failover: the broker's state,
 * the URLs it can be reached at, and those of its standby.
 */
public class ConnectionFailoverStatus
{
    private int m_state;
    private String m_peerName;
    private String[] m_localUrls;
    private String[] m_standbyUrls;

    public ConnectionFailoverStatus(int state, String peerName, String[] localUrls, String[] standbyUrls)
    {
        m_state = state;
        m_peerName = peerName;
        m_localUrls = localUrls;
        m_standbyUrls = standbyUrls;
    }
}
