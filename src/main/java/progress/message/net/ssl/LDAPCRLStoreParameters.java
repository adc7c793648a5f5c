package progress.message.net.ssl;

import java.util.Enumeration;
import java.util.Properties;

import progress.message.util.DebugState;

/**
 * Settings of one LDAP server of a {@link LDAPCRLStore}: its URL, how the
 * store authenticates, and for LDAP over SSL the protocol and the JSSE system
 * properties (javax.net.ssl.trustStore and the like) that the connection
 * uses.
 */
public class LDAPCRLStoreParameters
{
    public static boolean DEBUG = DebugState.GLOBAL_DEBUG_ON;

    public static final int AUTH_NONE = 1;
    public static final int AUTH_SIMPLE = 2;
    public static final int AUTH_EXTERNAL = 3;

    private String m_url;
    private int m_authType;
    private String m_principal;
    private String m_credentials;
    private String m_protocol = null;
    private Properties m_sslProperties = null;

    /**
     * @param url         the server's URL, ldap://host:port
     * @param authType    AUTH_NONE, AUTH_SIMPLE or AUTH_EXTERNAL
     * @param principal   the user's DN, for simple authentication
     * @param credentials the user's password, for simple authentication
     */
    public LDAPCRLStoreParameters(String url, int authType, String principal, String credentials)
    {
        m_url = url;
        m_authType = authType;
        m_principal = principal;
        m_credentials = credentials;
    }

    /**
     * Makes the store speak to this server over SSL.
     *
     * @param protocol      the JNDI security protocol, "ssl"
     * @param sslProperties the JSSE system properties the connection needs
     */
    public void setProtocol(String protocol, Properties sslProperties)
    {
        m_protocol = protocol;
        m_sslProperties = sslProperties;
    }

    public String getURL()
    {
        return m_url;
    }

    public int getAuthType()
    {
        return m_authType;
    }

    public String getPrincipal()
    {
        return m_principal;
    }

    public String getCredentials()
    {
        return m_credentials;
    }

    public String getProtocol()
    {
        return m_protocol;
    }

    /**
     * Sets the SSL properties given to setProtocol as system properties,
     * where the SSL connection reads them.
     */
    public void populateSSLProperties()
    {
        if (m_sslProperties == null)
            return;
        for (Enumeration names = m_sslProperties.propertyNames(); names.hasMoreElements();)
        {
            String name = (String)names.nextElement();
            System.setProperty(name, m_sslProperties.getProperty(name));
        }
    }

    public String toString()
    {
        return "LDAP server " + m_url + ", authentication " + m_authType +
               (m_principal == null ? "" : ", user " + m_principal) +
               (m_protocol == null ? "" : ", protocol " + m_protocol);
    }
}
