package progress.message.broker.mqtt.agent;

import progress.message.client.Credentials;
import progress.message.net.ISocket;
import progress.message.zclient.ClientData;
import progress.message.zclient.Connection;
import progress.message.zclient.MessageHandler;

/**
 * The client connection an MQTT session holds with the broker, over the pipe
 * socket to the session's agent connection. The settings the session gives
 * it, which describe the MQTT client's own connection, have no effect on an
 * in-process pipe; its load balancing stays off, as the session sets it.
 */
public class MqttClientConnection extends Connection
{
    public MqttClientConnection(ISocket socket, String appId, Credentials credentials, MessageHandler handler)
    {
        super(appId, credentials, handler);
        m_socket = socket;
    }

    /** No effect here. */
    public void setClientData(ClientData clientData)
    {
    }

    /** No effect here. */
    public void setAuthenticationSPIEnabled(boolean enabled)
    {
    }

    /** No effect here. */
    public void setEnableFaultTolerance(boolean enable)
    {
    }

    /** No effect here. */
    public void setFlowControlDisabled(boolean disabled)
    {
    }

    /** No effect here. */
    public void setMaxRcvBufferSize(int size)
    {
    }

    /** No effect here. */
    public void setMaxSendBufferSize(int size)
    {
    }

    /** No effect here. */
    public void setMinRcvBufferSize(int size)
    {
    }

    /** No effect here. */
    public void setMinSendBufferSize(int size)
    {
    }

    /** No effect here. */
    public void setInitialRcvBufferSize(int size)
    {
    }

    /** No effect here. */
    public void setInitialSendBufferSize(int size)
    {
    }

    /**
     * Ends the connection.
     */
    public void close()
    {
        disconnect(false);
    }
}
