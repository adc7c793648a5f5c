package progress.message.broker.mqtt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.bradetec.mq.common.runtime.IDurableSubscriptionData;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.mqtt.proto.MqttConnectException;
import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.broker.mqtt.proto.MqttSubscription;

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
  /**
   * The persistent sessions of the broker's last run, by client id: the durable subscriptions they
   * left stored ($DURABLE$<client id>$<topic>). A CONNECT finds them present as those of SESSIONS.
   */
  private static final Map<String, ArrayList<IDurableSubscriptionData>> STORED = new ConcurrentHashMap<>();

  /**
   * At the start: the persistent sessions that the stored durable subscriptions, each named by its
   * topic, leave.
   */
  public static void init() {
    AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
    for (Object user : reg.getUsersWithDurableSubscriptions(null)) {
      for (Object o : reg.getDurableSubscriptions((String) user)) {
        IDurableSubscriptionData dsd = (IDurableSubscriptionData) o;
        if (dsd.getSubscriptionName().equals(dsd.getTopic()) && !dsd.isConnectionConsumer()) {
          STORED.computeIfAbsent(dsd.getClientID(), id -> new ArrayList<>()).add(dsd);
        }
      }
    }
  }

  public static boolean isSessionPresent(String clientId) {
    return SESSIONS.containsKey(clientId) || STORED.containsKey(clientId);
  }

  public static void clearSession(String clientId, boolean remove) {
    synchronized (LOCK) {
      ArrayList<IDurableSubscriptionData> stored = remove ? STORED.remove(clientId) : null;
      // A stored session's durable subscriptions end with it.
      for (int i = 0; stored != null && i < stored.size(); i++) {
        AgentRegistrar.getAgentRegistrar().deleteDurableSubscriptions(stored.get(i).getUser().replace('.', '$'),
            new ArrayList<>(Collections.singletonList(stored.get(i))));
      }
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
        STORED.clear();
      }
    }
  }

  public static MqttSession restoreSession(MqttBrokerConnection connection, String clientId, String username, String password) throws IOException {
    synchronized (LOCK) {
      MqttSession session = SESSIONS.get(clientId);
      ArrayList<IDurableSubscriptionData> stored = STORED.remove(clientId);

      if (session == null && stored != null) {
        // A session of the last run is made again, with its subscriptions. A durable subscription
        // keeps no QoS: it had 1 or 2, and at 2 each message goes at the QoS it was published with.
        session = createSession(connection, clientId, username, password);
        for (IDurableSubscriptionData dsd : stored) {
          session.subscribe(new MqttSubscription(MqttQoS.EXACTLY_ONCE, MqttJmsUtils.convertToMqttTopic(dsd.getTopic())));
        }
        return session;
      }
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
      try {
        session.connect(connection, username, password);
      } catch (IOException | RuntimeException e) {
        // What connect opened before it failed (pipes, listener, client connection) is closed.
        session.close(true);
        throw e;
      }

      SESSIONS.put(clientId, session);
      return session;
    }
  }

}
