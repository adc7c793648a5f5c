package progress.message.broker.mqtt.proto;

import java.util.ArrayList;
import java.util.List;

/**
 * SUBSCRIBE (type 8): a message id and the topic filters in the order requested. Its fixed header
 * carries QoS 1.
 */
public class SubscribeMessage extends MessageIdMessage {
    private final List<MqttSubscription> m_subscriptions = new ArrayList<MqttSubscription>();

    public SubscribeMessage() {
        super(8);
        setQos(MqttQoS.AT_LEAST_ONCE);
    }

    public List<MqttSubscription> subscriptions() {
        return m_subscriptions;
    }

    public void addSubscription(MqttSubscription subscription) {
        m_subscriptions.add(subscription);
    }
}
