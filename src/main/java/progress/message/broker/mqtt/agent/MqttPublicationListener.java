package progress.message.broker.mqtt.agent;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.broker.mqtt.MqttSession;
import progress.message.broker.mqtt.proto.MessageIdMessage;
import progress.message.zclient.IJobCompletionListener;

/**
 * Acknowledges an MQTT client's publish (PUBACK or PUBCOMP) once the broker
 * has taken the message. A publish the broker refused is logged and
 * acknowledged all the same: MQTT has no negative acknowledgement, and a
 * server must acknowledge or close the connection.
 */
public class MqttPublicationListener implements IJobCompletionListener
{
    private final MqttSession m_session;
    private final MessageIdMessage m_ackMessage;

    /**
     * @param ackMessage the acknowledgement to send, or null if the publish
     *        takes none
     */
    public MqttPublicationListener(MqttSession session, MessageIdMessage ackMessage)
    {
        m_session = session;
        m_ackMessage = ackMessage;
    }

    public void jobCompleted()
    {
        if (m_ackMessage != null)
            m_session.ackPublish(m_ackMessage);
    }

    public void jobFailed(Throwable t)
    {
        BrokerComponent.logMessage("Failed to publish the MQTT message of " + m_session + ", acknowledge " + m_ackMessage, t, 2);
        jobCompleted();
    }
}
