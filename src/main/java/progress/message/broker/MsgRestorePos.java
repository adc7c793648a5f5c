/*
 * Tracks the highest message id and the highest sequence number seen while restoring messages from
 * the database, each kept as a running maximum. The restore manager passes one to each batch query
 * and advances it for every message returned.
 */
package progress.message.broker;

import progress.message.msg.IMgram;

/**
 * An MsgRestorePos object represents the highest message-id and seqnum 
 * restored from the DB for a ALO client
 */
public class MsgRestorePos
{
  /**
   * -1 means nothing has been restored yet; because every update keeps the maximum, reset is the
   * only way to lower these values.
   */
  private long m_maxRestoredMsgId = -1, m_maxRestoredMsgSqnNo = -1;
  
  public void update(IMgram mg)
  {
   m_maxRestoredMsgId = Math.max(mg.getGuarenteedTrackingNum(), m_maxRestoredMsgId);
   m_maxRestoredMsgSqnNo = Math.max(mg.getBrokerHandle().getSequenceNumber(), m_maxRestoredMsgSqnNo);
  }
  
  public void update(long msgId, long msgSeqno)
  {
    m_maxRestoredMsgId = Math.max(msgId, m_maxRestoredMsgId);
    m_maxRestoredMsgSqnNo = Math.max(msgSeqno, m_maxRestoredMsgSqnNo);
  }
  
  public void update(MsgRestorePos pos)
  {
    m_maxRestoredMsgId = Math.max(pos.getMessageId(), m_maxRestoredMsgId);
    m_maxRestoredMsgSqnNo = Math.max(pos.getSeqno(), m_maxRestoredMsgSqnNo);
  }
  
  public void reset()
  {
    m_maxRestoredMsgId = -1;
    m_maxRestoredMsgSqnNo = -1;
  }
  
  public long getMessageId()
  {
    return m_maxRestoredMsgId;
  }
  
  public long getSeqno()
  {
    return m_maxRestoredMsgSqnNo;
  }
  
  public String toString()
  {
    return "MsgRestorePos: MsgId= " + m_maxRestoredMsgId + " ;seqno= " + m_maxRestoredMsgSqnNo;
  }
    
}
