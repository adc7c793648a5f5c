/*
 * Binds an MQTT session to the broker's own client API through internal connections over pipe
 * sockets tied to the MQTT socket. connect builds, in order, an agent connection listening on the
 * server end, a client connection over the client end and a session connection under it; each
 * subscribed topic later gets its own consumer connection under that session. restore checks the
 * stored credentials, points both pipe ends at a new MQTT socket and restarts delivery. Inbound
 * publishes go out through the session connection with a completion listener holding the MQTT
 * acknowledgement; outbound deliveries keep their envelope until the client confirms them.
 */
package progress.message.broker.mqtt.agent;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import progress.message.broker.Config;
import progress.message.broker.RemotePipeSocket;
import progress.message.broker.mqtt.MqttBrokerConnection;
import progress.message.broker.mqtt.MqttJmsUtils;
import progress.message.broker.mqtt.MqttSession;
import progress.message.broker.mqtt.proto.MessageIdMessage;
import progress.message.broker.mqtt.proto.MqttConnectException;
import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.broker.mqtt.proto.MqttSubscription;
import progress.message.broker.mqtt.proto.PublishMessage;
import progress.message.client.Credentials;
import progress.message.client.EGeneralException;
import progress.message.jimpl.Session;
import progress.message.zclient.ClientData;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IJobCompletionListener;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;
import progress.message.zclient.Subscription;

public class MqttAgentSession extends MqttSession
{
	/**
	 * Guards connect, restore and teardown of the connection fields.
	 */
	private final Object                               m_connectionLock;
	private final Object                               m_subscriptionsLock;
	private final Object                               m_deliveryTrackingLock;
	/**
	 * Keyed by the JMS topic converted from the MQTT filter, so filters that convert to the same
	 * topic share one entry.
	 */
	private final Map<String, MqttAgentSubscription>   m_subscriptions;
	/**
	 * Envelopes sent to the client at QoS 1 or 2, keyed by MQTT id, held until confirmDelivery
	 * acknowledges them to the broker.
	 */
	private final Map<Integer, Envelope>               m_deliveryTracking;
	private       MqttAgentConnection                  m_agentConnection;
	private       MqttClientConnection                 m_clientConnection;
	private       Connection                           m_session;
	private       String                               m_username;
	private       String                               m_password;
	/**
	 * Copied at connect; decides durability and whether a repeated subscribe replaces the
	 * consumer.
	 */
	private       boolean                              m_cleanSession;

	public MqttAgentSession(String clientId) {
		super(clientId);

		m_connectionLock       = new Object();
		m_subscriptionsLock    = new Object();
		m_deliveryTrackingLock = new Object();
		m_subscriptions        = new ConcurrentHashMap<>();
		m_deliveryTracking     = new ConcurrentHashMap<>();
	}

	@Override
	public void restore(MqttBrokerConnection connection, String username, String password) throws IOException {
		synchronized (m_connectionLock) {
			// Resuming needs the same username and password as the first connect, with null
			// matching only null. 4 and 3 are the MQTT connect return codes for bad credentials
			// and server unavailable.
			if (!validateCredentials(username, password))
			{
				throw new MqttConnectException("Invalid username and password", (byte) 4);
			}
			else if (!m_clientConnection.isConnected() || m_clientConnection.getConnectionDropped())
			{
				throw new MqttConnectException("Session not connected", (byte) 3);
			}
			
			setConnection(connection);
			
			// The casts hold because connect built both sockets as RemotePipeSocket.
			RemotePipeSocket remoteBrokerSocket = (RemotePipeSocket) m_agentConnection.getSocket();
			remoteBrokerSocket.setRemoteSocket(connection.getSocket());

			RemotePipeSocket remoteClientSocket = (RemotePipeSocket) m_clientConnection.getSocket();
			remoteClientSocket.setRemoteSocket(connection.getSocket());

			m_agentConnection.setAcceptor(connection.getAcceptor());
			
			// Restarts delivery on every internal connection and re-arms each subscription
			// handler, undoing close(false).
			start();
		}
	}

	@Override
	public void connect(MqttBrokerConnection connection, String username, String password) throws IOException {
		synchronized (m_connectionLock) {
			setConnection(connection);
			// Kept only so a later restore can be checked against them.
			m_username      = username;
			m_password      = password;
			m_cleanSession  = connection.isCleanSession();

			// The agent connection starts listening on the server end before the client end is
			// created paired with it and the client connection connects over it.
			RemotePipeSocket internalServerSocket = new RemotePipeSocket(getConnection().getSocket());
			m_agentConnection = new MqttAgentConnection(this, internalServerSocket);
			m_agentConnection.setAcceptor(getConnection().getAcceptor());
			m_agentConnection.startListener();

			RemotePipeSocket internalClientSocket = new RemotePipeSocket(getConnection().getSocket(), internalServerSocket);

			String                    appId = getClientId() + "$CONNECTION$";
			Credentials        credentials = new Credentials(username, password);
			MessageHandler   messageHandler = new MessageHandler(null, true, true);
			messageHandler.setGuaranteed(true);

			m_clientConnection = new MqttClientConnection(internalClientSocket,
					appId, credentials, messageHandler);

			String connectionDroppedSubject = SessionConfig.getClientPrefix() + "brokerConnectionDropped";
			IMessageHandler connectionDroppedHandler = new MqttConnectionDroppedHandler(this);
			// Messages on the client-prefixed brokerConnectionDropped subject go to
			// MqttConnectionDroppedHandler for this session.
			messageHandler.bind(connectionDroppedSubject, connectionDroppedHandler);

			String clientHost = internalServerSocket.getRemoteAddress();
			ClientData clientData = new ClientData(clientHost, 0, getClientId(), null);
			m_clientConnection.setClientData(clientData);
			// Turns off SPI authentication, load balancing and fault tolerance for the internal
			// link, and copies the buffer sizes from the MQTT connection.
			m_clientConnection.setAuthenticationSPIEnabled(false);
			m_clientConnection.setEnableLoadBalancing(false);
			m_clientConnection.setEnableFaultTolerance(false);
			m_clientConnection.setFlowControlDisabled(false);
			m_clientConnection.setMaxRcvBufferSize(getConnection().getMaxRcvBufferSize());
			m_clientConnection.setMaxSendBufferSize(getConnection().getMaxSendBufferSize());
			m_clientConnection.setMinRcvBufferSize(getConnection().getMinRcvBufferSize());
			m_clientConnection.setMinSendBufferSize(getConnection().getMinSendBufferSize());
			m_clientConnection.setInitialRcvBufferSize(getConnection().getInitialRcvBufferSize());
			m_clientConnection.setInitialSendBufferSize(getConnection().getInitialSendBufferSize());
			m_clientConnection.connect("");

			// Delivery is started explicitly; startStopConnection skips a connection already
			// started.
			startStopConnection(m_clientConnection, false);
			// createSession uses the connected client connection's id as its parent, so it must
			// follow connect.
			createSession();
		}
	}

	@Override
	public MqttQoS subscribe(MqttSubscription mqttSubscription) throws IOException {
		Objects.requireNonNull(mqttSubscription);
		
		String jmsTopic = MqttJmsUtils.convertToJmsTopic(mqttSubscription.getTopicFilter());
		// Checked against the converted JMS topic; a refused filter returns FAILURE and leaves
		// m_subscriptions unchanged.
		if (!m_session.getDefaultSession().isSubscribeAllowed(jmsTopic)) {
			// Subscription not permitted for this topic
			return MqttQoS.FAILURE;
		}
		
		MqttQoS qos = mqttSubscription.getQos();
		MqttAgentSubscription subscription;
		
		synchronized (m_subscriptionsLock) {
			// For a known topic, a persistent session keeps the existing consumer, created with
			// its first QoS, and re-arms its handler; a clean session tears it down and builds a
			// new one.
			if (m_subscriptions.containsKey(jmsTopic)) {
				if (!m_cleanSession) {
					subscription = m_subscriptions.get(jmsTopic);
					subscription.getSubscriptionHandler().setStartDelivery(true);
				} else {
					// Re-enters m_subscriptionsLock, which a Java monitor allows for the thread
					// already holding it.
					unsubscribe(mqttSubscription.getTopicFilter());
					subscription = createSubscription(jmsTopic, qos);
					m_subscriptions.put(jmsTopic, subscription);
				}
			} else {
				subscription = createSubscription(jmsTopic, qos);
				m_subscriptions.put(jmsTopic, subscription);
			}
		}
		
		return qos;
	}

	@Override
	public void unsubscribe(String topicFilter) throws IOException {
		Objects.requireNonNull(topicFilter);
		
		String jmsTopic = MqttJmsUtils.convertToJmsTopic(topicFilter);
		MqttAgentSubscription subscription;
		
		synchronized (m_subscriptionsLock) {
 			// A topic with no entry is ignored.
 			if (m_subscriptions.containsKey(jmsTopic)) {
 				subscription = m_subscriptions.get(jmsTopic);
 				subscription.unsubscribe();
 				
 				m_subscriptions.remove(jmsTopic);
 			}
		}
	}

	@Override
	protected void publishToSubscribers(PublishMessage message) {
		try {
			Envelope envelope = MqttJmsUtils.createJmsMessage(message);
			envelope.setAsyncDelivery(true);
			
			// Null for QoS 0; it is handed, with this session, to the completion listener of the
			// publish.
			MessageIdMessage ackMessage = createAckPublishMessage(message);
			
			IJobCompletionListener publicationListener = new MqttPublicationListener(this, ackMessage);
			m_session.getDefaultSession().publishMs(envelope, 0, true, publicationListener);
		}
		catch (EGeneralException ex) {
			String msg = "Failed to publish MQTT message = " + message + ", error = " + ex.toString();
			BrokerComponent.getComponentContext().logMessage(msg, ex, 2);
		}
	}

	@Override
	protected void trackDelivery(PublishMessage message, Envelope envelope) {
		// The id just assigned by the superclass keys the envelope.
		super.trackDelivery(message, envelope);
		synchronized (m_deliveryTrackingLock) {
			m_deliveryTracking.put(message.getMessageId(), envelope);
		}
	}

	@Override
	public void confirmDelivery(MessageIdMessage message) {
		super.confirmDelivery(message);
		
		synchronized (m_deliveryTrackingLock) {
			Envelope envelope = m_deliveryTracking.get(message.getMessageId());
			if (envelope != null) {
				try {
					// Acknowledged to the broker session first, then marked done; the entry is
					// removed only if both succeed, so a failure leaves it tracked.
					m_session.getDefaultSession().acknowledge(envelope);
					envelope.handlerDone(envelope.isGuaranteed());
					
					m_deliveryTracking.remove(message.getMessageId());
				} catch (EGeneralException ex) {
					String msg = "Failed to acknowledge MQTT message = " + message + " in session = " + m_session;
					BrokerComponent.getComponentContext().logMessage(msg, ex, 2);
				}
			}
		}
	}

	@Override
	public void stop() {
		startStopConnections(true);
	}

	@Override
	public void start() {
		startStopConnections(false);
	}

	@Override
	protected void closeInternal() {
		// Clears tracking, then consumer connections, then the session, client and agent
		// connections, children before the connections they run under.
		super.closeInternal();
		
		clearDeliveryTracking();
		clearSubscriptions();
		clearConnections();
	}

	private boolean validateCredentials(String username, String password) {
		return Objects.equals(m_username, username) && Objects.equals(m_password, password);
	}

	private void createSession() throws EGeneralException {
		MessageHandler messageHandler = new MessageHandler(null, true, true);
		messageHandler.setGuaranteed(true);

		// parentId ties the session connection to the client connection it runs over.
		String appId = "$SESSION$";
		long parentId = m_clientConnection.getClientId();

		m_session = new Connection(appId, null, messageHandler);
		m_session.setDeliveryCloseTimeout(Config.MQTT_DELIVERY_TIMEOUT);
		m_session.setReturnDbLimitExceptions(2);
		m_session.connect(m_clientConnection, parentId);

		startStopConnection(m_session, false);
	}

	private MqttAgentSubscription createSubscription(String jmsTopic, MqttQoS qos) throws EGeneralException {
		MessageHandler messageHandler = new MessageHandler(null, true, true);
		messageHandler.setGuaranteed(true);

		// Durable only for a non-clean session at QoS 1 or 2; e.g. a clean session or QoS 0 gets
		// the "$NONDURABLE$" app id and a non-persistent label.
		boolean durable = !m_cleanSession && (qos == MqttQoS.AT_LEAST_ONCE || qos == MqttQoS.EXACTLY_ONCE);
		String appId = durable ? SessionConfig.createDurableAppid(getClientId(), jmsTopic, false)
				: "$NONDURABLE$";
		long parentId = m_session.getClientId();

		Connection consumerConnection = new Connection(appId, null, messageHandler);
		// The ack mode comes from the QoS via its JMS acknowledge mode.
		short ackMode = Session.j2zAckMode(MqttJmsUtils.convertJmsAckMode(qos), false);
		consumerConnection.setAckMode(ackMode);
		consumerConnection.connect(m_clientConnection, parentId);

		ISubject subject = new Subject(jmsTopic);

		Label label = new Label();
		label.setPersistent(durable);

		Subscription subscription = messageHandler.getSession().submitJMSSubscription(subject, label, null,
				false, false, 0, durable);

		MqttSubscriptionHandler subscriptionHandler = new MqttSubscriptionHandler(this, qos);
		// Armed before the handler is bound and the consumer starts delivering.
		subscriptionHandler.setStartDelivery(true);
		messageHandler.bind(subject, subscriptionHandler);

		startStopConnection(consumerConnection, false);

		return new MqttAgentSubscription(consumerConnection, messageHandler, subscription, subscriptionHandler);
	}

	private void startStopConnections(boolean stop) {
		// Client connection first, then the session, then each consumer.
		startStopConnection(m_clientConnection, stop);
		startStopConnection(m_session, stop);

		synchronized (m_subscriptionsLock) {
			for (MqttAgentSubscription subscription : m_subscriptions.values()) {
				startStopConnection(subscription.getConsumerConnection(), stop);
				// Stopping clears each handler's delivery flag and starting sets it back, so a
				// resumed persistent session delivers without the client subscribing again.
				subscription.getSubscriptionHandler().setStartDelivery(!stop);
			}
		}
	}

	/**
	 * The current state is checked first, so a repeated start or stop does nothing; failures are
	 * only logged.
	 */
	private void startStopConnection(Connection connection, boolean stop) {
		try {
			if (stop && connection.getDeliveryStarted()) {
				connection.stopDelivery();
			} else if (!stop && !connection.getDeliveryStarted()) {
				connection.startDelivery();
			}
		} catch (EGeneralException ex) {
			BrokerComponent.getComponentContext().logMessage("Failed to start/stop connection id = " + connection, ex,
					2);
		}
	}

	private void clearConnection(Connection connection) {
		try {
			// Only connected ones are disconnected; errors are logged so a caller's loop goes on.
			if (connection.isConnected()) {
				connection.disconnect(false);
			}
		} catch (EGeneralException ex) {
			BrokerComponent.getComponentContext().logMessage("Failed to clear connection id = " + connection, ex,
					2);
		}
	}

	private void clearSubscriptions() {
		synchronized (m_subscriptionsLock) {
			try {
				for (MqttAgentSubscription subscription : m_subscriptions.values()) {
					clearConnection(subscription.getConsumerConnection());
				}
			} finally {
				// Empties the map even if a disconnect throws an unchecked exception.
				m_subscriptions.clear();
			}
		}
	}

	private void clearConnections() {
		synchronized (m_connectionLock) {
			// Each field may still be null if connect never ran or stopped part way.
			if (m_session != null) {
				clearConnection(m_session);
			}
			if (m_clientConnection != null) {
				m_clientConnection.close();
			}
			if (m_agentConnection != null) {
				m_agentConnection.close();
			}
		}
	}

	private void clearDeliveryTracking() {
		synchronized (m_deliveryTrackingLock) {
			m_deliveryTracking.clear();
		}
	}
}
