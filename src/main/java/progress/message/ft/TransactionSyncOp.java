package progress.message.ft;

import progress.message.msg.IMgram;

/**
 * This is the class that represents the actual operation that is replicated
 * from the active broker to the standby broker.
 *
 * When executed on the standby broker, the replicated mgram is handed to
 * the TxnFileReplicationMgr.
 */
public class TransactionSyncOp
{
  /**
   * The replicated mgram.
   */

  private IMgram m_mgram = null;

  /**
   * Writes the replicated transactional messages to the transaction files
   */
  private TxnFileReplicationMgr m_txnFileReplMgr = null;

  /**
   * Represents the tid that under which this transactional message needs 
   * to be tagged. 
   */

  private int  m_tid = -1;

  /**
   * flags that indicate whether it is a synchronous replication and
   * whether it is the first message in the transaction.
   */
  private short m_flags = 0;
  
  /**
   * True only for the end-of-sync item, which carries no mgram or manager.
   */
  private boolean m_txnSyncComplete = false;

  /**
   * An op built this way has null mgram and manager, so execute would fail; it is usable only to
   * carry the completion flag.
   */
  TransactionSyncOp() 
  {
  }

  /*
   * Construct a TransactionSyncOp object with the wrapped mgram
   */
  TransactionSyncOp(int tid, short flags, IMgram mgram, TxnFileReplicationMgr txnFileReplMgr)
  {
    m_tid  = tid;
    m_flags  = flags;
    m_mgram = mgram;
    m_txnFileReplMgr = txnFileReplMgr;
  }

  public void execute() throws InterruptedException
  {

    // Passes the tracking number of the replication mgram itself; the manager acknowledges it to
    // the active unless it is -1.
    m_txnFileReplMgr.onReplicatedMgram(m_tid, m_flags, m_mgram.getOperationHandle(),
            m_mgram.getGuarenteedTrackingNum());
  
  }

  boolean isTxnSyncComplete()
  {
    return m_txnSyncComplete;
  }
  
  void setTxnSyncComplete(boolean complete)
  {
    m_txnSyncComplete = complete;
  }
}
