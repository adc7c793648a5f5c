package progress.message.net.ssl;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import progress.message.zclient.SessionConfig;

/**
 * A LDAP based CRL Store.
 */
public class LDAPCRLStore extends CRLStore {

    /**
     * This is fixed from the parameters' DEBUG value when the class loads.
     */
    private static final boolean DEBUG = LDAPCRLStoreParameters.DEBUG;

    public static final String JNDI_LDAP_AUTH_NONE = "none";
    public static final String JNDI_LDAP_AUTH_SIMPLE = "simple";
    public static final String JNDI_LDAP_AUTH_EXTERNAL = "EXTERNAL";

    /** This options set. */
    private LDAPCRLStoreParameters m_primaryConfig = null;
    private LDAPCRLStoreParameters m_backupConfig = null;

    /**
     * Set the LDAP server properties.
     * 
     * @param storeConfig
     */
    public void setPrimaryCRLStoreParameters(LDAPCRLStoreParameters storeConfig) {
        if (DEBUG)
            System.out.println("Primary LDAP config: " + storeConfig);

        m_primaryConfig = storeConfig;
    }

    /**
     * Set the LDAP server properties.
     * 
     * @param storeConfig
     */
    public void setBackupCRLStoreParameters(LDAPCRLStoreParameters storeConfig) {
        if (DEBUG)
            System.out.println("Backup LDAP config: " + storeConfig);

        m_backupConfig = storeConfig;
    }

    CRLCache m_cache = null;

    boolean m_init = false;

    /**
     * Initialize LDAPCRLStore instance.
     * 
     * @throws InvalidCRLStoreParametersException
     */
    public void init() throws InvalidCRLStoreParametersException {
        // check for username/password parameters (auth type 2 = simple)
        if (m_primaryConfig.getAuthType() == LDAPCRLStoreParameters.AUTH_SIMPLE
                && (m_primaryConfig.getPrincipal() == null || m_primaryConfig
                        .getCredentials() == null)) {
            // Auth type 2 is simple authentication, which needs both a principal and credentials.
            // The check runs before any connect, so missing values give a configuration error. The
            // primary config must be set before init().
            throw new InvalidCRLStoreParametersException(prAccessor
                    .getString("LDAP_CONFIG_ERROR_NO_USER_PASSWORD")
                    + m_primaryConfig.getURL());
        }
        // The backup server is optional and is checked the same way only when it is set.
        if (m_backupConfig != null
                && (m_backupConfig.getAuthType() == LDAPCRLStoreParameters.AUTH_SIMPLE)
                && (m_backupConfig.getPrincipal() == null || m_backupConfig
                        .getCredentials() == null)) {
            throw new InvalidCRLStoreParametersException(prAccessor
                    .getString("LDAP_CONFIG_ERROR_NO_USER_PASSWORD")
                    + m_backupConfig.getURL());
        }

        // make a test connection
        try {
            SessionConfig.logMessage(prAccessor
                    .getString("LDAP_SERVER_INFO_CONNECTING")
                    + m_primaryConfig.getURL(), SessionConfig.getLevelInfo());
            // The test connection uses the same primary-then-backup fallback as lookups, and
            // failure on both is reported as a configuration error.
            connect();
        } catch (NamingException ex) {
            throw new InvalidCRLStoreParametersException(prAccessor
                    .getString("LDAP_SERVERS_UNREACHABLE_ERROR"));
        }

        // reset the cache if there already is one
        if (m_cache != null)
            m_cache.reset();
    }

    /**
     * Clean up the store.
     */
    public synchronized void cleanup() {
        if (m_cache == null)
            return;

        m_cache.reset();
    }

    /**
     * Bind a cache to this store.
     */
    public synchronized void bind(CRLCache cache) {
        m_cache = cache;
        // Cache debugging follows this store's DEBUG flag.
        if (DEBUG)
            m_cache.setDebug(true);
    }

    /**
     * Not supported. We could read all the CRLs from LDAP server, determine the
     * issuers, and find the one matching <code>issuer</code>. Unfortunately,
     * not all LDAP servers are designed to store CRL attributes for fast
     * searches.
     * 
     * @param issuerName
     *            the name of the CRL issuer.
     * @throws RuntimeException
     *             always.
     */
    public byte[] getCRLByIssuer(String issuerName) {
        // This always throws an unchecked exception.
        throw new RuntimeException("Not implemented.");
    }

    /**
     * Get a CRL, given the distribution point.
     * 
     * @param distributionPoint
     *            the CRLDistributionPoint extension value for this CRL.
     * @return <code>byte[]</code> representing the CRL or <b>null</b> if the
     *         operation failed.
     */
    public byte[] getCRLByDP(String distributionPoint) {

        if (DEBUG)
            System.out.println("Retrieving CRL from " + distributionPoint);

        DirContext ctx = null;
        try {
            // lookup performed within try/catch to account for
            // cases where no CRLs were found at the DP
            ctx = connect();

            // The distribution point is used as the LDAP name, and every lookup opens a fresh
            // connection through connect(), closed when it ends.
            Attributes attrs = ctx.getAttributes(distributionPoint);
            int size = attrs.size();

            if (DEBUG) {
                System.out
                        .println("Total number of attributes from DirContext.getAttributes("
                                + distributionPoint + ") = " + size);
                int i = 0;
                for (NamingEnumeration iter = attrs.getIDs(); iter.hasMore(); System.out
                        .println("attributes[" + (i++) + "]: "
                                + (String) iter.next()));
            }

            // extract the (binary) CRL attributes
            Attribute crlAttr = null;

            // check for empty CRL list
            if (size > 0) {

                // The ";binary" attribute option is tried first, then the plain attribute name.
                String attrName = "certificateRevocationList;binary";
                crlAttr = attrs.get(attrName);

                // try again without "binary" option if binary failed
                if (crlAttr == null) {
                    if (DEBUG)
                        System.out.println("CRL attribute \"" + attrName
                                + "\" not found, try again "
                                + "w/o the binary option...");
                    attrName = "certificateRevocationList";
                    crlAttr = attrs.get(attrName);
                }

                // if both failed : we're out of luck
                if (crlAttr == null) {
                    if (DEBUG)
                        System.out
                                .println("Failed to obtain the CRL attribute from "
                                        + distributionPoint);
                    // If attributes exist but none holds a CRL, the result is null.
                    return null;
                }
            }

            // An entry with no attributes holds no CRL either.
            if (crlAttr == null) {
                return null;
            }

            // Only the attribute's first value is used, and it must be a byte array or the cast
            // throws.
            byte[] crl = (byte[]) crlAttr.get();

            if (DEBUG && crl == null)
                System.out.println("Empty (null) CRL from "
                        + distributionPoint);

            return crl;
        } catch (NamingException ex) {
            if (DEBUG)
                System.out.println("Failed to retrieve CRL using DN "
                        + distributionPoint + " : " + ex.getMessage());
            // Any naming failure, including both servers being unreachable, yields null.
            return null;
        } finally {
            if (ctx != null)
                try {
                    ctx.close();
                } catch (NamingException ex) {
                }
        }

    }

    /**
     * Connect to the primary LDAP server, falling back to the backup server,
     * to get a directory context.
     * 
     * @return the directory context
     * @throws NamingException
     */
    private DirContext connect() throws NamingException {

        DirContext ctx = null;

        try {
            // The primary server is tried first, and the backup only after the primary fails. Each
            // failure is logged.
            return connect(m_primaryConfig);
        } catch (NamingException ex) {
            // output warning...
            SessionConfig.logMessage(prAccessor
                    .getString("LDAP_SERVER_INFO_CONNECT_ERROR")
                    + m_primaryConfig.getURL(), SessionConfig.getLevelWarning());

            if (m_backupConfig == null) {
                // With no backup configured, the primary's exception propagates.
                throw ex;
            } else {
                // try with backupConfig...
                try {
                    SessionConfig.logMessage(prAccessor
                            .getString("LDAP_SERVER_INFO_CONNECTING")
                            + m_backupConfig.getURL(), SessionConfig
                            .getLevelInfo());
                    return connect(m_backupConfig);
                } catch (NamingException ex2) {
                    // output severe...
                    SessionConfig.logMessage(prAccessor
                            .getString("LDAP_SERVER_INFO_CONNECT_ERROR")
                            + m_backupConfig.getURL(), SessionConfig
                            .getLevelSevere());
                    // The backup's exception propagates, and the primary's exception is dropped.
                    throw ex2;
                }
            }
        }

    }

    /**
     * Open and initialize the connection to LDAP server
     * 
     * @param configuration
     *            the store options, contains connection parameters: principal,
     *            credentials, LDAP URL, authentication protocol, etc.
     */
    private DirContext connect(LDAPCRLStoreParameters configuration)
            throws NamingException {
        // construct the JNDI environment...
        Hashtable env = new Hashtable();

        env.put(Context.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, configuration.getURL());

        if (configuration.getProtocol() != null) {
            // SSL properties are populated before the context is created below, because creating
            // the context opens the connection.
            env.put(Context.SECURITY_PROTOCOL, configuration.getProtocol());

            configuration.populateSSLProperties();
        }

        // Auth types are 1 for none, 2 for simple and 3 for external. Any other value sets no
        // authentication property, leaving the JNDI default.
        if (configuration.getAuthType() == LDAPCRLStoreParameters.AUTH_NONE) {
            // no authentication
            env.put(Context.SECURITY_AUTHENTICATION, JNDI_LDAP_AUTH_NONE);
        } else if (configuration.getAuthType() == LDAPCRLStoreParameters.AUTH_SIMPLE) {
            // simple authentication using the given credentials...
            env.put(Context.SECURITY_AUTHENTICATION, JNDI_LDAP_AUTH_SIMPLE);
            env.put(Context.SECURITY_PRINCIPAL, configuration.getPrincipal());
            env.put(Context.SECURITY_CREDENTIALS, configuration
                    .getCredentials());
        } else if (configuration.getAuthType() == LDAPCRLStoreParameters.AUTH_EXTERNAL) {
            // client certificate authentication
            env.put(Context.SECURITY_AUTHENTICATION, JNDI_LDAP_AUTH_EXTERNAL);
        }

        // A new context is returned on every call, and the caller owns it.
        return new InitialDirContext(env);
    }

}
