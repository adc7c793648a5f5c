/*
 * Carries a CONNECT's fields between ConnectDecoder, which fills them from the wire, and
 * ConnectEncoder, which sets the will, user name and password flags from whichever of those fields
 * are non-null.
 */
package progress.message.broker.mqtt.proto;

/**
 * CONNECT (type 1). The will, user name and password are null when absent.
 */
public class ConnectMessage extends MqttMessage {
    /**
     * A new message defaults to MQTT 3.1.1, so the encoder writes that version's name and level
     * unless setVersion replaces it.
     */
    private MqttVersion m_version = MqttVersion.MQTT_3_1_1;
    private boolean m_cleanSession;
    /**
     * Decoded as an unsigned 16-bit value, so it ranges from 0 to 65535, and encoded as two bytes.
     */
    private int m_keepAlive;
    private String m_clientID;
    private MqttLastWillTestament m_lastWillTestament;
    private String m_username;
    /**
     * Decoded and encoded as a length-prefixed UTF-8 string, like the user name.
     */
    private String m_password;

    public ConnectMessage() {
        super(1);
    }

    public MqttVersion getVersion() {
        return m_version;
    }

    public void setVersion(MqttVersion version) {
        m_version = version;
    }

    public boolean isCleanSession() {
        return m_cleanSession;
    }

    public void setCleanSession(boolean cleanSession) {
        m_cleanSession = cleanSession;
    }

    /** The keep alive interval in seconds. */
    public int getKeepAlive() {
        return m_keepAlive;
    }

    public void setKeepAlive(int keepAlive) {
        m_keepAlive = keepAlive;
    }

    public String getClientID() {
        return m_clientID;
    }

    public void setClientID(String clientID) {
        m_clientID = clientID;
    }

    public MqttLastWillTestament getLastWillTestament() {
        return m_lastWillTestament;
    }

    public void setLastWillTestament(MqttLastWillTestament lastWillTestament) {
        m_lastWillTestament = lastWillTestament;
    }

    public String getUsername() {
        return m_username;
    }

    public void setUsername(String username) {
        m_username = username;
    }

    public String getPassword() {
        return m_password;
    }

    public void setPassword(String password) {
        m_password = password;
    }
}
