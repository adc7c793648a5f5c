/*
 * Hands out MQTT packet ids from 1 to 65535 in rotation, skipping ids still in use, and lets
 * callers register or release ids; the id set and counter change only under m_msgIdsLock.
 */
package progress.message.broker.mqtt;

import java.util.HashSet;
import java.util.Set;

import progress.message.broker.mqtt.proto.MqttException;

public class MqttMessageIdTracker {
  public static final int MIN_MSG_ID = 1;
  public static final int MAX_MSG_ID = 65535;


  private final Object m_msgIdsLock = new Object();
  private final Set<Integer> m_msgIds = new HashSet<>();
  /**
   * Starts at 0 so the first id handed out is 1.
   */
  private int m_nextMsgId = 0;

  public int getNextMessageId() {
    synchronized (m_msgIdsLock) {
      int startingMessageId = m_nextMsgId;

      // For example, after 65535 the next candidate is 1; a search that comes back to the starting
      // id throws.
      do {
        m_nextMsgId++;

        if (m_nextMsgId > MAX_MSG_ID) {
          m_nextMsgId = MIN_MSG_ID;
        }

        if (m_nextMsgId == startingMessageId) {
          throw new MqttException("Can't find a message ID available to use!");
        }

      } while (m_msgIds.contains(m_nextMsgId));

      m_msgIds.add(m_nextMsgId);
      return m_nextMsgId;
    }
  }

  public void trackMessageId(Integer messageId) {
    if (messageId < MIN_MSG_ID || messageId > MAX_MSG_ID) {
      throw new MqttException("Invalid message ID range! messageId = " + messageId);
    }

    synchronized (m_msgIdsLock) {
      m_msgIds.add(messageId);
    }
  }

  public void releaseMessageId(Integer messageId) {
    synchronized (m_msgIdsLock) {
      m_msgIds.remove(messageId);
    }
  }
}
