package progress.message.ft;

import java.util.LinkedList;

import progress.message.broker.Broker;
import progress.message.zclient.DebugThread;

/**
 * Performs the dynamic synchronization of file based transactions between
 * the active and the standby broker. DynamicSyncManager uses this class.
 */
public class TransactionDynSyncer
    extends DebugThread
{
  /*
   * The dynamic synchronization manager this syncer reports to
   */
  private DynamicSyncManager          m_dsm       = null;

  /*
   * Role played by this syncer; 1 = active, 2 = standby
   */
  private int                         m_role      = -1;

  /*
   * The producer-consumer queue of replication events to be processed by the
   * standby broker.
   */
  private LinkedList                  m_todoList  = null;

  /*
   * Construct a TransactionDynSyncer for the given role; active/standby.
   */
  public TransactionDynSyncer(DynamicSyncManager dsm, int role)
  {
    super("TransactionDynSyncer"); //$NON-NLS-1$
    m_dsm = dsm;
    m_role = role;
    // Only the standby consumes work items, so only it gets a queue; addWorkItem on an active-role
    // syncer has no list to lock on.
    if ( m_role == 2 )
    {
      m_todoList = new LinkedList();
    }
  }

  /**
   * When this broker is the standby, enqueue a work item representing a
   * transaction replication message sent by the active.
   *
   * @param txnSyncOp A replication event message sent by the active broker.
   */
  public void addWorkItem(TransactionSyncOp txnSyncOp)
  {
    // Locking the queue itself lets notifyAll wake the standby thread waiting in doStandbySync.
    synchronized (m_todoList)
    {
      m_todoList.add(txnSyncOp);
      m_todoList.notifyAll();
    }
  }

  /**
   * Runs the synchronization for this role and reports completion to the
   * dynamic synchronization manager.
   */
  @Override
  public void threadMain ()
  {

    try
    {
      if (DEBUG) debug("running... m_role: " + m_role); //$NON-NLS-1$

      if (m_role == 1)
      {
        if (DEBUG) debug("get and send file based transaction information to be replicated on the standby"); //$NON-NLS-1$

        doActiveSync();
      }
      else if(m_role == 2)
      {
        if (DEBUG) debug("receive and process file based txn info replicated from active"); //$NON-NLS-1$

        doStandbySync();
      }

      if (DEBUG) debug ("exiting..."); //$NON-NLS-1$

      // Reached only when the role's sync returns normally; an interrupt skips the status report.
      // A role other than 1 or 2 does no work but still reports 128.
      m_dsm.setStatus(128);
    }
    catch (InterruptedException e)
    {
      // Restores the interrupt flag that was cleared when the exception was thrown, so the
      // thread's owner can still see it.
      Thread.currentThread().interrupt();
    }
    finally
    {
      if (DEBUG) debug("Thread Exiting; Broker.exiting= " + Broker.exiting); //$NON-NLS-1$
    }
  }

  /*
   * Replicate the file based transactions to the standby.
   */
  private void doActiveSync()
    throws InterruptedException
  {
    m_dsm.replicateFileBasedTxns();
  }

  /*
   * Process the queued work items until the sync complete item arrives
   * or the broker shuts down.
   */
  private void doStandbySync()
    throws InterruptedException
  {
    TransactionSyncOp txnSyncOp = null;

    // Shutdown is checked only between items; a thread waiting on an empty queue leaves only
    // through an interrupt.
    while ( !isShuttingDown() )
    {
      synchronized ( m_todoList )
      {
        // The loop re-checks after every wakeup, so a wakeup without a queued item goes back to
        // waiting.
        while (m_todoList.isEmpty())
          m_todoList.wait();

        // Items are removed from the head, so they run in the order the active sent them.
        txnSyncOp = (TransactionSyncOp) m_todoList.removeFirst();
      }

      // The completion item is never executed; it only ends the loop.
      if (!txnSyncOp.isTxnSyncComplete()) 
      {
        txnSyncOp.execute();
        if (CALLBACK) callback("Processed a txnsyncop", 0, null); //$NON-NLS-1$
      }
      else
      {
        if (DEBUG) debug("No more work to do.  Received txn dyn sync complete");  //$NON-NLS-1$
        break;
      }

    }
  }
}
