/*
 * Holds the state of one client's MQTT connection and ties its socket to a sender and a listener,
 * both built around this object in the constructor. The listener calls connectInternal for a
 * CONNECT. It records the packet's fields, gets a session from MqttRegistrar (restored or new) and
 * only then marks the connection connected. connectInternal and close both hold m_lock, so a close
 * cannot interleave with a connect, and m_closed makes close run once. fatalError publishes the
 * last will when a connect has completed and then closes; close clears the registrar session and
 * removes it only for a clean session.
 */
package progress.message.broker.mqtt;

import java.io.IOException;

import progress.message.broker.Config;
import progress.message.broker.IAcceptor;
import progress.message.broker.IBrokerConnection;
import progress.message.broker.mqtt.proto.ConnectMessage;
import progress.message.broker.mqtt.proto.MqttLastWillTestament;
import progress.message.broker.mqtt.proto.MqttMessage;
import progress.message.broker.mqtt.proto.MqttVersion;
import progress.message.net.ISocket;
import progress.message.zclient.BaseConnection;

public class MqttBrokerConnection extends BaseConnection implements IBrokerConnection, IMqttMessageListener {
  private final IAcceptor m_acceptor;
  private final long m_socketId;
  private final MqttSender m_sender;
  private final MqttListener m_listener;
  /**
   * Guards connectInternal and close(boolean) against each other.
   */
  private final Object m_lock = new Object();

  /**
   * Set in the finally block of close, so later close calls return at once even if a step of the
   * first one threw.
   */
  private boolean m_closed;
  private MqttSession m_session;

  private MqttVersion m_version;
  private MqttLastWillTestament m_lastWillTestament;

  private String m_clientId;
  private boolean m_connected;
  private int m_keepAliveInterval;
  private boolean m_cleanSession;

  private int m_maxSendBufferSize = Config.MAX_SEND_IO_BUFFER_SIZE;
  private int m_maxRcvBufferSize = Config.MAX_RCV_IO_BUFFER_SIZE;
  private int m_minSendBufferSize = Config.MIN_SEND_IO_BUFFER_SIZE;
  private int m_minRcvBufferSize = Config.MIN_RCV_IO_BUFFER_SIZE;
  private int m_initialSendBufferSize = Config.INITIAL_SEND_IO_BUFFER_SIZE;
  private int m_initialRcvBufferSize = Config.INITIAL_RCV_IO_BUFFER_SIZE;

  /**
   * The socket is assigned before the sender and listener are built from this connection, so it is
   * already in place when they are constructed.
   */
  public MqttBrokerConnection(ISocket socket, IAcceptor acceptor, long socketId) throws java.io.IOException {
    m_socket = socket;
    m_acceptor = acceptor;
    m_socketId = socketId;
    m_sender = new MqttSender(this);
    m_listener = new MqttListener(this);
  }

  public MqttSession getSession() {
    return m_session;
  }

  public void connectInternal(ConnectMessage connectMessage) throws IOException {
    synchronized (m_lock) {
      m_version = connectMessage.getVersion();
      m_cleanSession = connectMessage.isCleanSession();
      m_clientId = connectMessage.getClientID();
      // A client that gives no client id (allowed with a clean session only) gets one of its own.
      if (m_clientId.isEmpty()) {
        // For example, socket id 42 gives the client id $MQTT$42.
        m_clientId = "$MQTT$" + m_socketId;
      }
      m_keepAliveInterval = connectMessage.getKeepAlive();
      m_lastWillTestament = connectMessage.getLastWillTestament();
      //
      String username = connectMessage.getUsername() != null ? connectMessage.getUsername() : "";
      String password = connectMessage.getPassword() != null ? connectMessage.getPassword() : "";
      
      // Not clean session and we have a session on the registrar,
      // then use that session. Otherwise, create a new one.
      if (!m_cleanSession && MqttRegistrar.isSessionPresent(m_clientId)) {
        m_session = MqttRegistrar.restoreSession(this, m_clientId, username, password);
      } else {
        // createSession first clears and removes any session registered under the same client id,
        // so a clean session discards earlier state.
        m_session = MqttRegistrar.createSession(this, m_clientId, username, password);
      }
      // note if the above throws an exception we don't want to set m_connected
      // to true; the sender starts once the CONNACK is sent (MqttListener)

      configureSocketTimeout();

      // Reached only when both the registrar call and the timeout setting succeed, so after a
      // failed connect fatalError finds isConnected() false and sends no last will.
      m_connected = true;
    }
  }

  /*
   * The socket times out after twice the keep alive interval (in milliseconds).
   */
  private void configureSocketTimeout() throws IOException {
    // For example, a keep-alive of 60 seconds gives 120000 ms.
    int keepAliveWait = m_keepAliveInterval * 1000 * 2;
    m_socket.setSoTimeout(keepAliveWait);
  }

  public MqttLastWillTestament getLastWillTestament() {
    return m_lastWillTestament;
  }

  public boolean isCleanSession() {
    return m_cleanSession;
  }

  public String getClientId() {
    return m_clientId;
  }

  public int getKeepAliveInterval() {
    return m_keepAliveInterval;
  }

  public boolean isConnected() {
    return m_connected;
  }

  public void send(MqttMessage message) throws IOException {
    m_sender.send(message);
  }

  /**
   * MqttListener calls this for each decoded message before dispatching it; it has no effect here.
   */
  @Override
  public void messageReceived(MqttMessage message) {
  }

  @Override
  public void messageSent(MqttMessage message) {
  }

  // Broker connection:
  @Override
  public IAcceptor getAcceptor() {
    return m_acceptor;
  }

  @Override
  public MqttSender getSender() {
    return m_sender;
  }

  @Override
  public MqttListener getListener() {
    return m_listener;
  }

  @Override
  public int getMaxSendBufferSize() {
    return m_maxSendBufferSize;
  }

  @Override
  public void setMaxSendBufferSize(int size) {
    m_maxSendBufferSize = size;
  }

  @Override
  public int getMinSendBufferSize() {
    return m_minSendBufferSize;
  }

  @Override
  public void setMinSendBufferSize(int size) {
    m_minSendBufferSize = size;
  }

  @Override
  public int getMaxRcvBufferSize() {
    return m_maxRcvBufferSize;
  }

  @Override
  public void setMaxRcvBufferSize(int size) {
    m_maxRcvBufferSize = size;
  }

  @Override
  public int getMinRcvBufferSize() {
    return m_minRcvBufferSize;
  }

  @Override
  public void setMinRcvBufferSize(int size) {
    m_minRcvBufferSize = size;
  }

  @Override
  public int getInitialSendBufferSize() {
    return m_initialSendBufferSize;
  }

  @Override
  public void setInitialSendBufferSize(int size) {
    m_initialSendBufferSize = size;
  }

  @Override
  public int getInitialRcvBufferSize() {
    return m_initialRcvBufferSize;
  }

  @Override
  public void setInitialRcvBufferSize(int size) {
    m_initialRcvBufferSize = size;
  }

  @Override
  public void close() {
    // A clean session is removed from the registrar on close, while a persistent one stays
    // registered for a later restore.
    close(m_cleanSession);
  }

  public void close(boolean force) {
    synchronized (m_lock) {
      if (m_closed) {
        return;
      }

      try {
        // A null client id means no CONNECT was handled, so there is no registrar entry to clear.
        if (m_clientId != null) {
          MqttRegistrar.clearSession(m_clientId, force);
        }

        if (m_sender != null) {
          m_sender.shutdown();
        }

        if (m_listener != null) {
          m_listener.shutdown();
        }

        super.close();

      } finally {
        // Runs even if clearing or a shutdown threw, so the connection always ends up closed and
        // not connected.
        m_connected = false;
        m_closed = true;
      }
    }
  }

  @Override
  public void fatalError() {
    // A will is published only after a completed connect that carried one and produced a session.
    if (isConnected() && getLastWillTestament() != null && getSession() != null) {
      getSession().sendLastWillMessage(getLastWillTestament());
    }

    // The session is only removed from the registrar for clean sessions
    close();
  }

  public MqttVersion getVersion() {
    return m_version;
  }

  /**
   * Also forms the generated client id and the text of toString.
   */
  public long getSocketId() {
    return m_socketId;
  }

  @Override
  public String toString() {
    return "MqttBrokerConnection " + m_socketId;
  }
}
