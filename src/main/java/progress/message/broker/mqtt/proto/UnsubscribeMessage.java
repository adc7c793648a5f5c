package progress.message.broker.mqtt.proto;

import java.util.ArrayList;
import java.util.List;

/**
 * UNSUBSCRIBE (type 10): a message id and the topic filters to remove. Its fixed header carries
 * QoS 1.
 */
public class UnsubscribeMessage extends MessageIdMessage {
    private final List<String> m_topicFilters = new ArrayList<String>();

    public UnsubscribeMessage() {
        super(10);
        setQos(MqttQoS.AT_LEAST_ONCE);
    }

    public List<String> topicFilters() {
        return m_topicFilters;
    }

    public void addTopicFilter(String topicFilter) {
        m_topicFilters.add(topicFilter);
    }
}
