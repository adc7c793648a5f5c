package progress.message.broker.mqtt;

import java.io.IOException;

import javax.jms.JMSException;

import progress.message.broker.mqtt.proto.MqttException;
import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.broker.mqtt.proto.MqttTopic;
import progress.message.broker.mqtt.proto.PublishMessage;
import progress.message.jclient.DeliveryMode;
import progress.message.jimpl.BytesMessage;
import progress.message.jimpl.Session;
import progress.message.jimpl.Topic;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;

public class MqttJmsUtils {
  public static final String JMS_SINGLE_LEVEL_WILDCARD = "*";
  public static final String JMS_TOPIC_LEVEL_SEPARATOR = ".";
  /** The property that carries the QoS a message was published at. */
  public static final String MQTT_QOS_PROPERTY = "JMS_MQTT_QoS";

  /**
   * Converting an MQTT Topic to a JMS topic.
   *
   * MQTT Topic levels and their JMS counter topic levels:
   * - A '/' is a level separator in MQTT and a '.' in JMS
   * - A '+' is a single level wildcard in MQTT and a '*' in JMS
   *
   * @param mqttTopic the MQTT topic string
   * @return the JMS topic string
   */
  public static String convertToJmsTopic(String mqttTopic) {
    // Example: "a/+/c" becomes "a.*.c". Only '+' and '/' are mapped. A literal '.' or '*' in an
    // MQTT name is taken as a JMS separator or wildcard, so the two conversions are not exact
    // inverses.
    return mqttTopic.replace("+", JMS_SINGLE_LEVEL_WILDCARD).replace("/", JMS_TOPIC_LEVEL_SEPARATOR);
  }

  /**
   * Converting a JMS topic to an MQTT Topic.
   *
   * MQTT Topic levels and their JMS counter topic levels:
   * - A '/' is a level separator in MQTT and a '.' in JMS
   * - A '+' is a single level wildcard in MQTT and a '*' in JMS
   *
   * @param jmsTopic the JMS topic string
   * @return the MQTT topic string
   */
  public static String convertToMqttTopic(String jmsTopic) {
    return jmsTopic.replace(JMS_SINGLE_LEVEL_WILDCARD, "+").replace(JMS_TOPIC_LEVEL_SEPARATOR, "/");
  }

  public static PublishMessage createMqttMessage(Envelope envelope, MqttQoS qos) {
    ISubject subject = envelope.getMessage().getSubject();
    String mqttTopic = convertToMqttTopic(subject.getSubjectString());

    PublishMessage message = new PublishMessage();
    message.setTopic(new MqttTopic(mqttTopic));
    message.setQos(qos);
    // An envelope marked as a successor is flagged to the MQTT client as a duplicate.
    message.setDupFlag(envelope.isSuccessor());
    message.setRetainFlag(false);

    try {
      message.setPayload(envelope.getMessage().getBody());
    } catch (IOException ignore) {
      // the message is returned without a payload
    }

    return message;
  }

  /**
   * This method creates a JMS BytesMessage that is generated from a MQTT PublishMessage.
   * 
   * @param publishMessage the MQTT message to convert
   * @return The JMS BytesMessage instance.
   */
  public static Envelope createJmsMessage(PublishMessage publishMessage) {
    try {
      String jmsTopic = convertToJmsTopic(publishMessage.getTopic().getName());

      BytesMessage bytesMessage = new BytesMessage();
      bytesMessage.setJMSDestination(new Topic(jmsTopic));
      // QoS 0 maps to DISCARDABLE; QoS 1 and 2 map to persistent.
      bytesMessage.setJMSDeliveryMode(convertJmsDeliveryMode(publishMessage.getQos()));
      bytesMessage.setIntProperty(MQTT_QOS_PROPERTY, publishMessage.getQos().value());
      bytesMessage.writeBytes(publishMessage.getPayload());

      return bytesMessage.getEnvelope();

    } catch (JMSException ex) {
      // JMS failures are rethrown unchecked as MqttException.
      throw new MqttException(ex);
    }
  }

  /**
   * QoS 1 and 2 get single-message acknowledgement. QoS 0 and any other value fall back to auto
   * acknowledge.
   */
  public static int convertJmsAckMode(MqttQoS mqttQos) {
    return (mqttQos == MqttQoS.AT_LEAST_ONCE || mqttQos == MqttQoS.EXACTLY_ONCE) ? Session.SINGLE_MESSAGE_ACKNOWLEDGE : javax.jms.Session.AUTO_ACKNOWLEDGE;
  }

  public static int convertJmsDeliveryMode(MqttQoS qos) {
    return qos == MqttQoS.AT_MOST_ONCE ? DeliveryMode.DISCARDABLE : DeliveryMode.PERSISTENT;
  }
}
