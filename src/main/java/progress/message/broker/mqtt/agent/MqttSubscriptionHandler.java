package progress.message.broker.mqtt.agent;

import progress.message.broker.mqtt.MqttJmsUtils;
import progress.message.broker.mqtt.MqttSender;
import progress.message.broker.mqtt.MqttSession;
import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;

/**
 * Hands the messages of one MQTT subscription to its session, at the lower
 * of the published QoS, which the message's MQTT QoS property carries, and
 * the QoS granted to the subscription. A message without that property goes
 * out at the granted QoS if it is persistent, else at QoS 0.
 */
public class MqttSubscriptionHandler implements IMessageHandler
{
    private final MqttSession m_session;
    private final MqttQoS m_qos;

    public MqttSubscriptionHandler(MqttSession session, MqttQoS qos)
    {
        m_session = session;
        m_qos = qos;
    }

    /**
     * Lets the sender of the session's connection send what is queued for the
     * client, or holds it.
     */
    public void setStartDelivery(boolean start)
    {
        MqttSender sender = m_session.getConnection().getSender();
        sender.setStartDelivery(start);
        if (start)
            sender.notifySender();
    }

    public void handleMessage(Session s, Envelope envelope)
    {
        Object published = envelope.getMessage().getProperties().get(MqttJmsUtils.MQTT_QOS_PROPERTY);
        MqttQoS qos = envelope.getLabel().isPersistent() ? m_qos : MqttQoS.AT_MOST_ONCE;
        if (published instanceof Integer && ((Integer) published).intValue() < qos.value())
            qos = MqttQoS.valueOf(((Integer) published).byteValue());
        m_session.receive(envelope, qos);
    }
}
