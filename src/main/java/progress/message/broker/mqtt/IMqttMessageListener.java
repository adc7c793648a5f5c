/*
 * Declares callbacks that take an MQTT message, one for a received message and one for a sent one.
 */
package progress.message.broker.mqtt;

import progress.message.broker.mqtt.proto.MqttMessage;

public interface IMqttMessageListener {
  public void messageReceived(MqttMessage message);
  public void messageSent(MqttMessage message);
}
