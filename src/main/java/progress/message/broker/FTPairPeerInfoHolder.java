package progress.message.broker;

import java.util.Objects;

/**
 * Where a broker takes connections: its URL, and the URL of its backup
 * where it is one of a replicated pair.
 */
public final class FTPairPeerInfoHolder
{
    private final String m_url;
    private final String m_backupUrl;

    /**
     * @param backupUrl null if it is not one of a pair
     */
    public FTPairPeerInfoHolder(String url, String backupUrl)
    {
        m_url = url;
        m_backupUrl = backupUrl;
    }

    public String getURL()
    {
        return m_url;
    }

    /** The URL of its backup, or null. */
    public String getBackupURL()
    {
        return m_backupUrl;
    }

    public boolean equals(Object o)
    {
        return o instanceof FTPairPeerInfoHolder && Objects.equals(m_url, ((FTPairPeerInfoHolder) o).m_url)
            && Objects.equals(m_backupUrl, ((FTPairPeerInfoHolder) o).m_backupUrl);
    }

    public int hashCode()
    {
        return Objects.hash(m_url, m_backupUrl);
    }

    public String toString()
    {
        return m_url + (m_backupUrl == null ? "" : " (backup " + m_backupUrl + ")");
    }
}
