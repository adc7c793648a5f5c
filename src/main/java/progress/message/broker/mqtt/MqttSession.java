/*
 * Holds one MQTT client's session state and runs the QoS handshakes, leaving the broker binding to
 * subclasses. Inbound publishes enter through publish: QoS 2 messages are stored and answered with
 * PUBREC until confirmPublish, on PUBREL, forwards them; the rest go straight to
 * publishToSubscribers, and ackPublish later sends the PUBACK or PUBCOMP built by
 * createAckPublishMessage and frees the id. Outbound messages enter through receive, which numbers
 * QoS 1 and 2 messages and queues them on the connection's sender; ackDelivery and confirmDelivery
 * handle the client's replies. The connection must be set before publish, receive, ackPublish or
 * ackDelivery, which send through it.
 */
package progress.message.broker.mqtt;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import progress.message.broker.mqtt.agent.MqttAgentSession;
import progress.message.broker.mqtt.proto.MessageIdMessage;
import progress.message.broker.mqtt.proto.MqttLastWillTestament;
import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.broker.mqtt.proto.MqttSubscription;
import progress.message.broker.mqtt.proto.PubAckMessage;
import progress.message.broker.mqtt.proto.PubCompMessage;
import progress.message.broker.mqtt.proto.PubRecMessage;
import progress.message.broker.mqtt.proto.PubRelMessage;
import progress.message.broker.mqtt.proto.PublishMessage;
import progress.message.zclient.Envelope;

public abstract class MqttSession
{
	private final String                 m_clientId;
	private final MqttMessageIdTracker   m_msgIdTracker;
	private final Object                 m_pubTrackingLock;
	private final Map<Integer, PublishMessage>  m_pubTracking;
	private       MqttBrokerConnection   m_connection;

	public MqttSession(String clientId) {
		m_msgIdTracker     = new MqttMessageIdTracker();
		m_pubTrackingLock  = new Object();
		m_pubTracking      = new ConcurrentHashMap<>();

		Objects.requireNonNull(clientId);
		m_clientId         = clientId;
	}


	/**
	 * Returns the agent-backed implementation.
	 */
	public static MqttSession createAgentSession(String clientId) {
		return new MqttAgentSession(clientId);
	}

	public abstract void restore(MqttBrokerConnection connection, String username, String password) throws IOException;

	public abstract void connect(MqttBrokerConnection connection, String username, String password) throws IOException;

	public abstract MqttQoS subscribe(MqttSubscription subscription) throws IOException;

	public abstract void unsubscribe(String topicFilter) throws IOException;
	
	public abstract void stop();

	public abstract void start();

	/**
	 * true discards all tracking and resources through closeInternal; false keeps the state and
	 * only stops delivery.
	 */
	public void close(boolean remove) {
		if (remove)
		{
			closeInternal();
		} 
		else
		{
			stop();
		}
	}

	protected void closeInternal() {
		clearPubTracking();
	}

	private void clearPubTracking()
	{
		synchronized (m_pubTrackingLock) {
			m_pubTracking.clear();
		}
	}

	/**
	 * The stored publish is not removed here; ackPublish removes it once the PUBCOMP is sent. A
	 * PUBREL whose id is not tracked is only logged.
	 */
	public void confirmPublish(PubRelMessage relMessage) {
		PublishMessage publishMessage;
		
		publishMessage = m_pubTracking.get(relMessage.getMessageId());
		if (publishMessage != null) {
			publishToSubscribers(publishMessage);
		} else {
			String msg = "Publish tracking not found for MQTT publish rel message = " + relMessage;
			BrokerComponent.getComponentContext().logMessage(msg, 2);
		}
	}

	public void sendLastWillMessage(MqttLastWillTestament lwt) {
		PublishMessage message = lwt.createMessage();

		publishToSubscribers(message);
	}

	public void publish(PublishMessage message) throws IOException {
		// Only publishes that carry an id are tracked; the id stays in use until ackPublish
		// releases it.
		if (message.getMessageId() != null) {
			m_msgIdTracker.trackMessageId(message.getMessageId());
		}

		// QoS 2 is forwarded only after the client's PUBREL: store the message under its id and
		// reply PUBREC now.
		if (message.getQos() == MqttQoS.EXACTLY_ONCE) {
			synchronized (m_pubTrackingLock) {
				m_pubTracking.put(message.getMessageId(), message);
			}
			PubRecMessage pubRecMessage = new PubRecMessage();
			pubRecMessage.setMessageId(message.getMessageId());
			m_connection.send(pubRecMessage);
		} else {
			publishToSubscribers(message);
		}
	}

	protected abstract void publishToSubscribers(PublishMessage message);

	public void ackPublish(MessageIdMessage ackMessage) {

		try {
			// Sent first: if the send fails, the id stays tracked and any stored QoS 2 message
			// stays in m_pubTracking.
			m_connection.send(ackMessage);
			m_msgIdTracker.releaseMessageId(ackMessage.getMessageId());
			
			synchronized (m_pubTrackingLock) {
				m_pubTracking.remove(ackMessage.getMessageId());
			}
		}
		catch (IOException ex) {
			String msg = "Failed to send MQTT publish acknowledge message = " + ackMessage;
			BrokerComponent.getComponentContext().logMessage(msg, ex, 2);
		}
	}

	/**
	 * Returns null when the publish has no id, and also, after logging, for any other QoS; the
	 * caller then has nothing to send. Example: QoS 1 with id 7 gives a PUBACK with id 7, QoS 2
	 * with id 7 a PUBCOMP with id 7.
	 */
	protected MessageIdMessage createAckPublishMessage(PublishMessage message) {
		MessageIdMessage ackMessage = null;
		
		if (message.getMessageId() != null) {
			switch (message.getQos()) {
			case AT_LEAST_ONCE:
				ackMessage = new PubAckMessage();
				ackMessage.setMessageId(message.getMessageId());
				
				break;
			case EXACTLY_ONCE:
				ackMessage = new PubCompMessage();
				ackMessage.setMessageId(message.getMessageId());
				
				break;
			default:
				String msg = "Invalid MQTT publish message = " + message;
				BrokerComponent.getComponentContext().logMessage(msg, 2);
				break;
			}
		}
		return ackMessage;
	}

	public void receive(Envelope envelope, MqttQoS qos) {
		PublishMessage message;
		
		message = MqttJmsUtils.createMqttMessage(envelope, qos);

		//Don't acknowledge for QoS=0
		if (qos != MqttQoS.AT_LEAST_ONCE && qos != MqttQoS.EXACTLY_ONCE) {
			deliveryComplete(envelope);
		} else {
			trackDelivery(message, envelope);
		}
		
		// Queued rather than sent, so the sender's start-delivery flag decides when the client
		// sees it.
		m_connection.getSender().enqueue(message);
	}

	protected void deliveryComplete(Envelope envelope)
	{
		envelope.handlerDone(envelope.isGuaranteed());
	}
	
	/**
	 * Only assigns the next id from the tracker; subclasses also keep the envelope so it can be
	 * acknowledged later.
	 */
	protected void trackDelivery(PublishMessage message, Envelope envelope) {
		message.setMessageId(m_msgIdTracker.getNextMessageId());
	}

	public void ackDelivery(MessageIdMessage message) throws IOException {
		PubRelMessage pubRelMessage = new PubRelMessage();
		pubRelMessage.setMessageId(message.getMessageId());
		m_connection.send(pubRelMessage);
	}

	public void confirmDelivery(MessageIdMessage message) {
		m_msgIdTracker.releaseMessageId(message.getMessageId());
	}

	public String getClientId() {
		return m_clientId;
	}

	public MqttBrokerConnection getConnection() {
		return m_connection;
	}

	public void setConnection(MqttBrokerConnection connection) {
		m_connection = connection;
	}
	
	public void dropConnection()
	{
		getConnection().close(true);
	}

	@Override
	public String toString() {
		return "MqttSession " + m_clientId;
	}

	
}
