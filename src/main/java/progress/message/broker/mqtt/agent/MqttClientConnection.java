package progress.message.broker.mqtt.agent;

import progress.message.client.Credentials;
import progress.message.net.ISocket;
import progress.message.zclient.ClientData;
import progress.message.zclient.Connection;
import progress.message.zclient.MessageHandler;

/**
 * The client connection an MQTT session holds with the broker, over the pipe
 * socket to the session's agent connection. Its settings describe the MQTT
 * client's own connection.
 */
public class MqttClientConnection extends Connection
{
    private ClientData m_clientData;
    private boolean m_authenticationSPIEnabled = true;
    private boolean m_enableLoadBalancing = true;
    private boolean m_enableFaultTolerance = true;
    private boolean m_flowControlDisabled = false;
    private int m_maxRcvBufferSize;
    private int m_maxSendBufferSize;
    private int m_minRcvBufferSize;
    private int m_minSendBufferSize;
    private int m_initialRcvBufferSize;
    private int m_initialSendBufferSize;

    public MqttClientConnection(ISocket socket, String appId, Credentials credentials, MessageHandler handler)
    {
        super(appId, credentials, handler);
        m_socket = socket;
    }

    public void setClientData(ClientData clientData)
    {
        m_clientData = clientData;
    }

    public void setAuthenticationSPIEnabled(boolean enabled)
    {
        m_authenticationSPIEnabled = enabled;
    }

    public void setEnableLoadBalancing(boolean enable)
    {
        m_enableLoadBalancing = enable;
    }

    public void setEnableFaultTolerance(boolean enable)
    {
        m_enableFaultTolerance = enable;
    }

    public void setFlowControlDisabled(boolean disabled)
    {
        m_flowControlDisabled = disabled;
    }

    public void setMaxRcvBufferSize(int size)
    {
        m_maxRcvBufferSize = size;
    }

    public void setMaxSendBufferSize(int size)
    {
        m_maxSendBufferSize = size;
    }

    public void setMinRcvBufferSize(int size)
    {
        m_minRcvBufferSize = size;
    }

    public void setMinSendBufferSize(int size)
    {
        m_minSendBufferSize = size;
    }

    public void setInitialRcvBufferSize(int size)
    {
        m_initialRcvBufferSize = size;
    }

    public void setInitialSendBufferSize(int size)
    {
        m_initialSendBufferSize = size;
    }

    /**
     * Ends the connection.
     */
    public void close()
    {
        disconnect(false);
    }
}
