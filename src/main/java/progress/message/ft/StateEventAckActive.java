package progress.message.ft;

import progress.message.broker.AgentRegistrar;
import progress.message.zclient.IStateEvent;

/**
 * A wrapper state event that will cleanup the state event in the log file,
 * as well as send an acknowledgement to the active broker when the event is
 * actually executed.
 */
public class StateEventAckActive extends StateEventWrapper
{

  /**
   * ReplicationManager whose acknowledge method we will invoke.
   */
  private ReplicationManager m_replMgr;

  /**
   * The tracking number of the op mgram that we will acknowledge.
   */
  private long m_trackingNum;

  /**
   * Flush state: 0 unknown, 1 flushed, 2 unflushable.
   */
  private byte m_flushState;

  /**
   * This constructor takes an StateEvent and calls StateEventWrapper's
   * constructor with it.
   * 
   * @param event StateEvent that is passed to the constructor of
   * StateEventWrapper.
   */
  public StateEventAckActive(IStateEvent event,
			     ReplicationManager replMgr, 
			     long trackingNum)
  {
    super(event);
    
    m_replMgr = replMgr;
    m_trackingNum = trackingNum;
  }

  /**
   * The order is: release the limiter, acknowledge the active, save memory, and only then mark
   * flushed. A waiter in waitForFlush() therefore returns only after the acknowledgement has been
   * sent.
   */
  @Override
  public void exec()
  {
    // release the limiter in order to allow more state events to
    // the log file when the scheduler thread executes this event
    AgentRegistrar.getAgentRegistrar().getLogManager().releaseLimiter(this);
    
    m_replMgr.acknowledge(m_trackingNum);
    saveMemory();

    synchronized(this)
    {
      m_flushState = 1;
      this.notifyAll();
    }
  }

  /**
   * Overrides the StateEventWrapper method to return false.
   * 
   * @return false
   */
  @Override
  public boolean canBeDelayed()
  {
    return false;
  }
  
  /**
   * This uses its own flush state rather than delegating to the wrapped event. The loop guards
   * against spurious wakeups, and state 2 ends the wait with InterruptedException.
   */
  @Override
  public void waitForFlush() throws InterruptedException
      {
    synchronized(this)
    {
      while( m_flushState == 0 )
        wait();

      if (m_flushState == 2)
        throw new InterruptedException();
    }
  }

  @Override
  public void setFlushUnflushable()
  {
    synchronized(this)
    {
      // Wakes all waiters, who then throw InterruptedException.
      m_flushState = 2;
      this.notifyAll();
    }
  }
}
