package progress.message.zclient;

/**
 * What a connection tells the broker about its client: where it runs and
 * who it is.
 */
public class ClientData
{
    private String m_host;
    private int m_port;
    private String m_clientId;
    private String m_description;

    public ClientData(String host, int port, String clientId, String description)
    {
        m_host = host;
        m_port = port;
        m_clientId = clientId;
        m_description = description;
    }
}
