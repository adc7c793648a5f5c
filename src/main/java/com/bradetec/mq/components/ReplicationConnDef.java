package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeSet;

import java.util.Properties;

/**
 * Value object for a replication connection. Every field is set once in the constructor and only
 * read afterwards.
 */
public class ReplicationConnDef {

    private String m_name;
    private String m_protocol;
    private String m_primaryAddr;
    private int m_primaryPort;
    private String m_backupAddr;
    private int m_backupPort;
    private int m_weight;
    private Properties m_properties;
    private IAttributeSet m_attributeSet;
    private String m_privateDynHost;
    private String m_publicDynHost;

    /**
     * ReplicationConnDef value object ctor
     * @param name
     * @param protocol
     * @param primaryAddr
     * @param primaryPort
     * @param backupAddr
     * @param backupPort
     * @param weight
     * @param properties
     * @param set
     * @param privateDynHost
     * @param publicDynHost
     */
    ReplicationConnDef(String name, String protocol, String primaryAddr,
                       int primaryPort, String backupAddr, int backupPort, int weight,
                       Properties properties, IAttributeSet set,
                       String privateDynHost, String publicDynHost) {
        m_name = name;
        m_protocol = protocol;
        m_primaryAddr = primaryAddr;
        m_primaryPort = primaryPort;
        m_backupAddr = backupAddr;
        m_backupPort = backupPort;
        m_weight = weight;
        m_properties = properties;
        m_attributeSet = set;
        m_privateDynHost = privateDynHost;
        m_publicDynHost = publicDynHost;

        // Must run after the fields are assigned, because it reads m_attributeSet.
        initProperties();
	}

    /**
     * Builds default properties from the attribute set when none were given
     */
    private void initProperties() {
        // Properties that were passed in are kept as they are, even when empty. Defaults are built
        // only for null, and then the attribute set must be non-null.
        if (m_properties == null) {
            m_properties = new Properties();
            String tlsPreferredProtocols = (String)m_attributeSet.getAttribute(
                        "SSL_TLS_PREFERRED_PROTOCOLS");
            // Only this one key is copied. If it is absent, the result is an empty Properties,
            // never null.
            if (tlsPreferredProtocols != null)
                m_properties.put("SSL_TLS_PREFERRED_PROTOCOLS", tlsPreferredProtocols);
        }
    }

    /**
     * getName
     * @return String
     */
    public String getName() {
        return m_name;
    }

    /**
     * getProtocol
     * @return String
     */
    public String getProtocol() {
        return m_protocol;
    }

    /**
     * getPrimaryAddr
     * @return String
     */
    public String getPrimaryAddr() {
        return m_primaryAddr;
    }

    /**
     * getPrimaryPort
     * @return int
     */
    public int getPrimaryPort() {
        return m_primaryPort;
    }

    /**
     * getBackupAddr
     * @return String
     */
    public String getBackupAddr() {
        return m_backupAddr;
    }

    /**
     * getBackupPort
     * @return int
     */
    public int getBackupPort() {
        return m_backupPort;
    }

    /**
     * getWeight
     * @return int
     */
    public int getWeight() {
        return m_weight;
    }

    /**
     * getProperties
     * @return Properties
     */
    public Properties getProperties() {
        // Returns the held instance, not a copy, so changes made by callers are seen here too.
        return m_properties;
    }

    /**
     * getAttributeSet
     * @return IAttributeSet
     */
    public IAttributeSet getAttributeSet() {
        return m_attributeSet;
    }

    /**
     * getPrivateDynamicHostName
     * @return String
     */
    public String getPrivateDynamicHostName() {
        return m_privateDynHost;
    }

    /**
     * getPublicDynamicHostName
     * @return String
     */
    public String getPublicDynamicHostName() {
        return m_publicDynHost;
    }
}
