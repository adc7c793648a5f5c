/*
 * Runs the receive side of one MQTT client connection: it reads bytes from the socket, decodes
 * MQTT packets and dispatches each by type, either to the connection's session or by answering it
 * directly. initialize sets a connect timeout, runs the transport and protocol handshakes and
 * opens the input stream. threadMain then loops, buffering reads until a packet header is
 * available and decoding every complete packet. A CONNECT goes through
 * MqttBrokerConnection.connectInternal and is answered with a CONNACK whose return code depends on
 * the outcome; after that the sender is started. End of stream, a socket error, a timeout or any
 * other exception ends the connection through fatalError unless the listener is already shutting
 * down.
 */
package progress.message.broker.mqtt;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import progress.message.broker.Config;
import progress.message.broker.mqtt.codec.MqttCodecUtils;
import progress.message.broker.mqtt.codec.MqttDecoder;
import progress.message.broker.mqtt.proto.ConnAckMessage;
import progress.message.broker.mqtt.proto.ConnectMessage;
import progress.message.broker.mqtt.proto.MessageIdMessage;
import progress.message.broker.mqtt.proto.MqttConnectException;
import progress.message.broker.mqtt.proto.MqttMessage;
import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.broker.mqtt.proto.MqttSubscription;
import progress.message.broker.mqtt.proto.PingRespMessage;
import progress.message.broker.mqtt.proto.PubRelMessage;
import progress.message.broker.mqtt.proto.PublishMessage;
import progress.message.broker.mqtt.proto.SubAckMessage;
import progress.message.broker.mqtt.proto.SubscribeMessage;
import progress.message.broker.mqtt.proto.UnsubAckMessage;
import progress.message.broker.mqtt.proto.UnsubscribeMessage;
import progress.message.client.EAlreadyConnected;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.ECredentialInUse;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.EUserAlreadyConnected;
import progress.message.net.ISocket;
import progress.message.strm.StreamFactory;
import progress.message.util.server.ByteBuffer;
import progress.message.util.server.IByteBuffer;
import progress.message.zclient.Listener;

public class MqttListener extends Listener {
  private final MqttBrokerConnection m_connection;
  private InputStream m_is;

  public MqttListener(MqttBrokerConnection connection) throws IOException {
    super(connection);
    m_connection = connection;
  }

  @Override
  public void threadMain() {
    try {
      if (DEBUG) {
        logDebug(128, "Starting MQTT Listener");
      }

      // Handshake failures leave threadMain through the catch blocks below, ending the connection
      // before any packet is read.
      initialize();

      while (!isShuttingDown()) {
        // Allocate a byte array that is our buffer
        byte[] buffer = new byte[m_connection.getMaxRcvBufferSize()];

        // declare an MQTT net in buffer to read into from the stream
        IByteBuffer netInBuffer = new ByteBuffer(buffer.length);

        // declare an int to store the number of bytes returned when reading
        int read;

        // while we're not shutting down and we've not hit EOF
        while (!isShuttingDown() && ((read = m_is.read(buffer)) != -1)) {
          // Only a refused connect is caught here; any other exception leaves both loops and
          // reaches the handlers at the end of threadMain.
          try {
            MqttMessage message = null;

            // append the bytes read to the buffer we decode from
            netInBuffer.write(buffer, read);

            // Keep reading until there is enough data to decode the header.
            // This is the TCP fragmentation logic.
            while (!MqttCodecUtils.checkHeaderAvailability(netInBuffer) && ((read = m_is.read(buffer)) != -1)) {
              netInBuffer.write(buffer, read);
            }

            // Decoding repeats until MqttDecoder returns null, so a read that carries several
            // packets dispatches all of them in order.
            while ((message = MqttDecoder.decode(netInBuffer)) != null) {
              m_connection.messageReceived(message);

              // The cases are MQTT control packet types. Types a client never sends, such as
              // CONNACK (2), SUBACK (9), UNSUBACK (11) and PINGRESP (13), fall to the default and
              // end the connection.
              switch (message.getMessageType()) {
              case 1: // CONNECT
                handleConnect((ConnectMessage) message);
                break;
              case 3: // PUBLISH
                handlePublish((PublishMessage) message);
                break;
              case 4: // PUBACK
              case 7: // PUBCOMP
                handleConfirmDelivery((MessageIdMessage) message);
                break;
              case 5: // PUBREC
                handleAckDelivery((MessageIdMessage) message);
                break;
              case 6: // PUBREL
                handleConfirmPublish((PubRelMessage) message);
                break;
              case 8: // SUBSCRIBE
                handleSubscribe((SubscribeMessage) message);
                break;
              case 10: // UNSUBSCRIBE
                handleUnsubscribe((UnsubscribeMessage) message);
                break;
              case 12: // PINGREQ
                handlePing();
                break;
              case 14: // DISCONNECT
                handleDisconnect();
                break;
              default:
                handleInvalidMessage(message);
                break;
              }
            }

            // The buffer is reset only when fully consumed, so the bytes of a partial packet stay
            // and the next read appends after them.
            if (netInBuffer.countUnread() == 0) {
              netInBuffer.clear();
            }

          } catch (MqttConnectException ex) {
            // A MqttConnectException, such as the refusal from restoreSession with code 5, is
            // answered with a CONNACK carrying its return code before the connection ends. The
            // fatalError after the loop then finds the connection closed: close returns early and,
            // as isConnected() is false, no will is sent.
            final ConnAckMessage connAckMessage = new ConnAckMessage();
            connAckMessage.setReturnCode(ex.getReturnCode());
            m_connection.send(connAckMessage);
            m_connection.fatalError();
            break;

          }
        }

        // If we didnt shut down, close the connection
        if (!isShuttingDown()) {
          if (DEBUG) {
            String msg = "Detected EOF on MQTT connection with clientId = " + m_connection.getClientId();
            BrokerComponent.getComponentContext().logMessage(msg, 7);
          }

          // End of stream counts as an abnormal loss, so a stored last will is published.
          m_connection.fatalError();
        }
      }

    } catch (SocketException | SocketTimeoutException ex) {
      // Timeouts come from the socket timeout: the connect timeout set in initialize, then twice
      // the keep-alive once connectInternal has run. A client silent for that long ends up here.
      if (!isShuttingDown()) {
        String msg = "Detected timeout on MQTT connection with clientId = " + m_connection.getClientId();
        BrokerComponent.getComponentContext().logMessage(msg, 2);

        m_connection.fatalError();
      }

    } catch (Exception ex) {
      // The exception is logged even during shutdown; only the connection teardown depends on the
      // shutdown state.
      BrokerComponent.getComponentContext().logMessage(ex, 2);

      if (DEBUG) {
        debug("Caught " + ex);
      }

      if (!isShuttingDown()) {
        m_connection.fatalError();
      }
    }
  }

  /**
   * Every session handler needs a prior CONNECT. Before it, getSession() returns null, and the
   * NullPointerException reaches the generic handler in threadMain, which ends the connection.
   */
  private void handlePublish(PublishMessage message) throws IOException {
    m_connection.getSession().publish(message);
  }

  private void handleConfirmPublish(PubRelMessage message) {
    m_connection.getSession().confirmPublish(message);
  }

  private void handleConfirmDelivery(MessageIdMessage message) {
    m_connection.getSession().confirmDelivery(message);
  }

  private void handleAckDelivery(MessageIdMessage message) throws IOException {
    m_connection.getSession().ackDelivery(message);
  }

  /**
   * One granted QoS is appended per subscription, in the packet's order, and the SUBACK reuses the
   * SUBSCRIBE packet id so the client can match them.
   */
  private void handleSubscribe(SubscribeMessage message) throws IOException {
    SubAckMessage subAckMessage = new SubAckMessage();
    subAckMessage.setMessageId(message.getMessageId());

    for (MqttSubscription subscription : message.subscriptions()) {
      MqttQoS grantedQos = m_connection.getSession().subscribe(subscription);
      subAckMessage.addGrantedQos(grantedQos);
    }

    m_connection.send(subAckMessage);
  }

  /**
   * The UNSUBACK is sent after every topic filter has been removed from the session.
   */
  private void handleUnsubscribe(UnsubscribeMessage message) throws IOException {
    UnsubAckMessage unsubAckMessage = new UnsubAckMessage();
    unsubAckMessage.setMessageId(message.getMessageId());

    for (String topicFilter : message.topicFilters()) {
      m_connection.getSession().unsubscribe(topicFilter);
    }

    m_connection.send(unsubAckMessage);
  }

  /**
   * Logs the packet type number, then ends the connection with fatalError.
   */
  private void handleInvalidMessage(MqttMessage message) {
    String errorMessage = "MQTT message (" + message.getMessageType() + ") not supported by the broker";
    BrokerComponent.getComponentContext().logMessage(errorMessage, 2);
    m_connection.fatalError();
  }

  /**
   * Ends without fatalError, so no last will is sent; close removes the session only if the
   * connect asked for a clean session.
   */
  private void handleDisconnect() {
    m_connection.close();
  }

  private void handlePing() throws IOException {
    PingRespMessage pingRespMessage = new PingRespMessage();
    m_connection.send(pingRespMessage);
  }

  /**
   * sessionPresent is computed before connectInternal because restoring removes a stored session
   * from the registrar and creating one replaces any earlier one.
   */
  private void handleConnect(ConnectMessage message) throws IOException {
    if (m_connection.isConnected()) {
      // a second CONNECT on the same connection is a protocol violation
      m_connection.fatalError();
    } else {
      final ConnAckMessage connAckMessage = new ConnAckMessage();

      // A MqttConnectException from connectInternal is not caught here and reaches threadMain,
      // which sends its own CONNACK.
      try {
        boolean sessionPresent = !message.isCleanSession() && MqttRegistrar.isSessionPresent(message.getClientID());
        connAckMessage.setSessionPresent(sessionPresent);
        m_connection.connectInternal(message);
        // connection accepted
        connAckMessage.setReturnCode((byte) 0);
        m_connection.send(connAckMessage);
        // What a restored session holds goes out after the CONNACK, which comes first.
        m_connection.getSender().startIfNotStartedOrShutdown();

      } catch (EPasswordExpired | EInauthenticClient | EInauthenticBroker | ECredentialInUse
              | EAnonymousConnectionDisallowed ex) {
        // refused: bad user name or password
        connAckMessage.setReturnCode((byte) 4);
        m_connection.send(connAckMessage);
        // connectInternal threw before marking the connection connected, so this fatalError sends
        // no last will.
        m_connection.fatalError();

      } catch (EAlreadyConnected | EUserAlreadyConnected | EConnectionLimitExceeded | ESecurityGeneralException ex) {
        // refused: not authorized
        connAckMessage.setReturnCode((byte) 5);
        m_connection.send(connAckMessage);
        m_connection.fatalError();

      } catch (IOException ex) {
        // refused: server unavailable
        connAckMessage.setReturnCode((byte) 3);
        m_connection.send(connAckMessage);
        m_connection.fatalError();
      }
    }
  }

  /**
   * The connect timeout stays in force until connectInternal replaces it with the keep-alive
   * timeout. The transport handshake must finish before the protocol handshake, and the input
   * stream is built last from the connection's receive buffer sizes.
   */
  private void initialize() throws IOException {
    final ISocket socket = m_connection.getSocket();
    // timeout for the connection setup and the handshakes
    socket.setSoTimeout(Config.BROKER_CONNECT_TIMEOUT);

    // start transport handshake, [this is typically the SSL handshake]
    if (DEBUG) {
      logDebug(128, "Starting transport handshake");
    }
    socket.startTransportHandshake();

    if (DEBUG) {
      logDebug(128, "Starting MQTT handshake");
    }
    socket.startProgressHandshake();


    m_is = StreamFactory.getListenerInputStream(socket, m_connection.getMaxRcvBufferSize(), m_connection.getMinRcvBufferSize(), m_connection.getInitialRcvBufferSize(), false);

    if (DEBUG) {
      logDebug(64, "Created InputStream " + m_is);
    }
  }
}
