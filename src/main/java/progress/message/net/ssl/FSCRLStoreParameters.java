package progress.message.net.ssl;

/**
 * Settings of a {@link FSCRLStore}.
 */
public class FSCRLStoreParameters
{
    private String m_crlDir;

    /**
     * @param crlDir a directory of DER CRL files, or a comma-separated list
     *               of such files
     */
    public FSCRLStoreParameters(String crlDir)
    {
        m_crlDir = crlDir;
    }

    public String getCRLDir()
    {
        return m_crlDir;
    }

    public String toString()
    {
        return "CRL files: " + m_crlDir;
    }
}
