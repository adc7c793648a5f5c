package progress.message.broker.mqtt.proto;

import java.util.ArrayList;
import java.util.List;

/**
 * SUBACK (type 9): the id of the SUBSCRIBE answered and one granted QoS per filter, in its order.
 */
public class SubAckMessage extends MessageIdMessage {
    private final List<MqttQoS> m_grantedQos = new ArrayList<MqttQoS>();

    public SubAckMessage() {
        super(9);
    }

    public List<MqttQoS> grantedQos() {
        return m_grantedQos;
    }

    public void addGrantedQos(MqttQoS qos) {
        m_grantedQos.add(qos);
    }
}
