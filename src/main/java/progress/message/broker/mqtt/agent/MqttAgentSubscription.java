package progress.message.broker.mqtt.agent;

import progress.message.zclient.Connection;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Subscription;

/**
 * One subscription of an MQTT session: the consumer connection it receives
 * on, and the handler that passes its messages to the session.
 */
public class MqttAgentSubscription
{
    private final Connection m_consumerConnection;
    private final Subscription m_subscription;
    private final MqttSubscriptionHandler m_subscriptionHandler;

    public MqttAgentSubscription(Connection consumerConnection, MessageHandler messageHandler, Subscription subscription,
                                 MqttSubscriptionHandler subscriptionHandler)
    {
        m_consumerConnection = consumerConnection;
        m_subscription = subscription;
        m_subscriptionHandler = subscriptionHandler;
    }

    public Connection getConsumerConnection()
    {
        return m_consumerConnection;
    }

    public MqttSubscriptionHandler getSubscriptionHandler()
    {
        return m_subscriptionHandler;
    }

    /**
     * Ends the subscription, a durable one included, and its consumer
     * connection.
     */
    public void unsubscribe()
    {
        m_consumerConnection.getDefaultSession().unsubscribe(m_subscription);
        m_consumerConnection.disconnect(false);
    }
}
