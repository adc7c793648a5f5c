package progress.message.broker.mqtt.agent;

import progress.message.broker.mqtt.MqttSession;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;

/**
 * Drops an MQTT client's connection when the broker dropped the session's
 * own connection.
 */
public class MqttConnectionDroppedHandler implements IMessageHandler
{
    private final MqttSession m_session;

    public MqttConnectionDroppedHandler(MqttSession session)
    {
        m_session = session;
    }

    public void handleMessage(Session s, Envelope envelope)
    {
        if (m_session.getConnection() != null)
            m_session.dropConnection();
    }
}
