package progress.message.ft;

import java.util.LinkedList;

import progress.message.broker.Broker;
import progress.message.zclient.DebugThread;

/**
 * Runs one role of the dynamic sync of client contexts; on the standby it drains replicated chunks
 * until the last one arrives.
 */
public class UserIDMappingDynSyncer extends DebugThread 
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
   * Construct a UserIDMappingDynSyncer for the given role; active/standby.
   */
  public UserIDMappingDynSyncer(DynamicSyncManager dsm, int role)
  {
    super("UserIDMappingDynSyncer");  //$NON-NLS-1$
    m_dsm = dsm;
    m_role = role;
    // Only the standby consumes work items, so only it gets a queue.
    if ( m_role == 2 )
    {
      m_todoList = new LinkedList();
    }
  }

  /**
   * When this broker is the standby, enqueue a work item representing a
   * client context replication message sent by the active.
   *
   * @param uIdSyncOp A replication event message sent by the active broker.
   */
  public void addWorkItem(UserIDMappingSyncOp uIdSyncOp)
  {
    // Locking the queue itself lets notifyAll wake the standby thread waiting in doStandbySync.
    synchronized (m_todoList)
    {
      m_todoList.add(uIdSyncOp);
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
      if (DEBUG) debug("UserIDMappingDynSyncer running... m_role: " + m_role); //$NON-NLS-1$

      if (m_role == 1)
      {
        if (DEBUG) debug("get and send clientcontext registry info to be replicated on the standby"); //$NON-NLS-1$

        doActiveSync();
      }
      else if (m_role == 2)
      {
        if (DEBUG) debug("receive and process database info replicated from active"); //$NON-NLS-1$

        doStandbySync();
      }

      if (DEBUG) debug ("UserIDMappingDynSyncer exiting..."); //$NON-NLS-1$

      // Reached only when the role's sync returns normally; an interrupt skips the status report.
      // A role other than 1 or 2 still reports 32.
      m_dsm.setStatus(32);
    }
    catch (InterruptedException e)
    {
    }
    finally
    {
      if (DEBUG) debug("Thread Exiting; Broker.exiting= " + Broker.exiting); //$NON-NLS-1$
    }
  }

  /*
   * Replicate all in-memory client contexts to the standby.
   */
  private void doActiveSync()
  {
    m_dsm.replicateAllInMemoryClientContexts();
  }

  /*
   * Process the queued work items until the last chunk arrives or the
   * broker shuts down.
   */
  private void doStandbySync() throws InterruptedException
  {
    UserIDMappingSyncOp uIdOp = null;
    // Shutdown is checked only between items; a thread waiting on an empty queue leaves only
    // through an interrupt.
    while (!isShuttingDown())
    {
      /**
       * Wait for work.
       */
      synchronized (m_todoList)
      {
        // The loop re-checks after every wakeup, so a wakeup without a queued item goes back to
        // waiting.
        while (m_todoList.isEmpty())
          m_todoList.wait();

        uIdOp = (UserIDMappingSyncOp) m_todoList.
                removeFirst();
      }

      /**
       * Process and send ack. If it was the last event then its time to exit.
       */

      uIdOp.execute();
      // Every chunk is acknowledged after it is applied, including the last one.
      m_dsm.acknowledge(uIdOp.getGuarTrackingNum());

      // Unlike the transaction completion item, the last chunk carries descriptors and is executed
      // before the loop ends.
      if (uIdOp.isLastChunk())
      {
        if (DEBUG) debug("Received last replication chunk UserIdMappingSyncOp");//$NON-NLS-1$

        break;
      }
    }
  }

}
