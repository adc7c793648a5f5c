package progress.message.ft;

import progress.message.broker.AgentRegistrar;
import progress.message.zclient.IStateEvent;

/**
 * A wrapper state event that will cleanup the state event in the
 * log.  Its exec() does not execute the wrapped event; it only
 * releases the logger for the next log event.
 */
public class StateEventNullExec extends StateEventWrapper 
 {

  /**
   * Flush state: 0 unknown, 1 flushed, 2 unflushable.
   */
  byte m_flushState;
  
  /**
   * This constructor takes an StateEvent and calls StateEventWrapper's
   * constructor with it.
   * 
   * @param event StateEvent that is passed to the constructor of
   * StateEventWrapper.
   */
   public StateEventNullExec(IStateEvent event)
   {
	 super(event);
   }

  /**
   * m_evt.exec() is never called. Only the limiter release and the flush signalling happen.
   */
  @Override
  public void exec()
  {
    // release the limiter in order to allow more state events to
    // the log file
    AgentRegistrar.getAgentRegistrar().getLogManager().releaseLimiter(this);
	//the wrapped event itself is not executed
    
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
   * This uses its own flush state instead of the wrapped event's. The loop guards against spurious
   * wakeups, and state 2 raises InterruptedException.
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

  @Override
  public String toString()
  {
    return "StateEventNullExec for " + m_evt.toString();
  }

  
 }
