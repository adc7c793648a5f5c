package progress.message.broker.mqtt;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import progress.message.broker.mqtt.proto.MqttConnectException;

/**
 * Thread-safe
 */
public final class MqttRegistrar {
  /**
   * Sessions are kept by client id and outlive their connections, so a non-clean CONNECT can
   * resume them. Compound updates hold LOCK; single lookups rely on the concurrent map alone.
   */
  private static final Map<String, MqttSession> SESSIONS = new ConcurrentHashMap<>();
  private static final Object LOCK = new Object();

  public static boolean isSessionPresent(String clientId) {
    return SESSIONS.containsKey(clientId);
  }

  public static void clearSession(String clientId, boolean remove) {
    synchronized (LOCK) {
      MqttSession session = SESSIONS.get(clientId);

      if (session != null) {
        try {
          session.close(remove);
        } finally {
          // The entry is removed even if closing the session throws.
          if (remove) {
            SESSIONS.remove(clientId);
          }
        }
      }
    }
  }

  public static int getSessionCount() {
    synchronized (LOCK) {
      return SESSIONS.size();
    }
  }

  public static void destroy() {
    synchronized (LOCK) {
      try {
        for (MqttSession session : SESSIONS.values()) {
          session.close(true);
        }
      } finally {
        // The map is emptied even if closing one of the sessions fails.
        SESSIONS.clear();
      }
    }
  }

  public static MqttSession restoreSession(MqttBrokerConnection connection, String clientId, String username, String password) throws IOException {
    synchronized (LOCK) {
      MqttSession session = SESSIONS.get(clientId);

      if (session == null) {
        // return code 5: connection refused, not authorized
        throw new MqttConnectException("Can't restore session for client id = " + clientId, (byte) 5);
      }

      // Messages still queued on the old connection's sender move to the new one before the
      // session is rebound, so they are delivered after the reconnect.
      connection.getSender().reEnqueue(session.getConnection().getSender().getQueue());
      session.restore(connection, username, password);

      return session;
    }
  }

  public static MqttSession createSession(MqttBrokerConnection connection, String clientId, String username, String password) throws IOException {
    synchronized (LOCK) {
      // Remove any existing session with this client id
      clearSession(clientId, true);

      MqttSession session = MqttSession.createAgentSession(clientId);
      session.connect(connection, username, password);

      SESSIONS.put(clientId, session);
      return session;
    }
  }

}
