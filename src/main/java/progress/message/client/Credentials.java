package progress.message.client;

/**
 * The user name and password a client connects with.
 */
public class Credentials
{
    private String m_username;
    private String m_password;

    public Credentials(String username, String password)
    {
        m_username = username;
        m_password = password;
    }

    public String getUsername()
    {
        return m_username;
    }

    public String getPassword()
    {
        return m_password;
    }
}
