package progress.message.ft;

import java.util.ArrayList;

import progress.message.broker.Broker;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugThread;

/**
 * This thread runs on the active broker. It waits until addSubscriptions() hands it a list,
 * replicates that list, then reports status 16 to the DynamicSyncManager.
 */
public class SubscriptionDynSyncer extends DebugThread
{
    /**
     * Reference to the DynamicSyncManager that replicates the
     * subscriptions.
     */
    private DynamicSyncManager m_dsm;

    /**
     * whether active (1) or standby (2) broker
     */
    private int m_role = -1;
    
    /**
     * The subscriptions to be replicated; null until
     * addSubscriptions() is called.
     */
    private ArrayList m_subscribes = null;

    /**
     * the Object synchronize on for waiting for subscriptions 
     * queued up to be replicated
     */
    private Object m_subMutex = new Object();

    /**
     * Creates the SubscriptionDynSyncer instance to send existing client
     * subscription info from the active broker to the standby broker
     * during a Dynamic Synchronization stage.
     * 
     * @param dsm The DynamicSyncManager instance
     * @param role The role of the broker; must not be the standby (2)
     */
    public SubscriptionDynSyncer(DynamicSyncManager dsm, int role)
    {
        super("SubscriptionDynSyncer");
        m_dsm = dsm;
        m_role = role;
        
        // Role 2 is rejected at construction, so such a thread never starts. threadMain() repeats
        // the check.
        if(m_role == 2)
            throw new EAssertFailure("SubscriptionDynSyncer shouldn't be used" +
                                     " by the STANDBY during dynamic sync.");
    }

    /**
     * this should only be called once.
     */
    void addSubscriptions(ArrayList subscriptions)
    {
      if(subscriptions == null)
        {
          // Null is the state doActiveSync() waits on. A null list would leave the thread waiting,
          // so an empty list stands for nothing to replicate.
          throw new EAssertFailure("Subscriptions added should never be null.  Instead " +
                                   "when no subscriptions to replicate an empty ArrayList should " +
                                   "be passed in");
        }

      synchronized(m_subMutex)
        {
          m_subscribes = subscriptions;
          m_subMutex.notifyAll();
        }
    }

    /**
     * On the active broker, waits for the subscriptions and
     * replicates them, then reports the status to the
     * DynamicSyncManager.
     */
    @Override
    public void threadMain()
    {
        try
        {
            if(DEBUG) debug("SubcriptionDynSyncer running... m_role: " + m_role);
            
            // Only role 1 replicates. Any role other than 1 or 2 goes straight to setStatus(16).
            if(m_role == 1)
            {
                if(DEBUG) debug("get and send subscription info to be replicated on the standby");
                doActiveSync();
            }
            else if(m_role == 2)
                throw new EAssertFailure("SubscriptionDynSyncer shouldn't be " +
                                         "used by the STANDBY during dynamic sync.");
            
            if(DEBUG) debug("SubcriptionDynSyncer exiting...");

            // This is skipped when interrupted, so an interrupted thread never reports status 16.
            m_dsm.setStatus(16);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag that was cleared when InterruptedException was thrown.
            Thread.currentThread().interrupt();
            return;
        }
        finally
        {
            if(DEBUG) debug("Thread Exiting; Broker.exiting= " + Broker.exiting);
        }
    }

    /**
     * Waits until the subscriptions have been added and replicates
     * them to the standby.
     */
    private void doActiveSync() throws InterruptedException
    {
      //wait for the subscriptions to be replicated
      synchronized(m_subMutex)
        {
          // The loop guards against spurious wakeups. It waits until a non-null list has been set.
          while(m_subscribes == null)
          {
            m_subMutex.wait();
          }
        }
        
      // This runs outside the lock. m_subscribes is only read after the wait loop saw it non-null.
      m_dsm.replicateSubscriptions(m_subscribes);
    }
}
