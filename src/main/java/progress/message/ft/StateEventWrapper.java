package progress.message.ft;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.broker.ELogEventTooLong;
import progress.message.zclient.IStateEvent;

/**
 * This is a wrapper class for the IStateEvent interface.  Every
 * method delegates to the wrapped event, except
 * delayLogLimiterRelease().
 */
public class StateEventWrapper implements IStateEvent
{

  /**
   * The wrapped IStateEvent that will execute when the
   * exec() method of this class is called.
   */
  protected IStateEvent m_evt;

  /**
   * This constructor takes an StateEvent that will execute when we
   * run exec() on this state event wrapper.
   * 
   * @param event StateEvent that will execute in the exec() method
   */
  public StateEventWrapper(IStateEvent event)
  {
    // Nothing checks the event for null, and every delegating method dereferences it, so a
    // non-null event is required.
    m_evt = event;
  }

  /**
   * Returns the wrapped IStateEvent's sequence number.
   */
  @Override
  public long getSeqNo()
  {
    return m_evt.getSeqNo();
  }

  /**
   * Returns the wrapped IStateEvent's number of sequence numbers.
   */
  @Override
  public int getNumSeqNos()
  {
    return m_evt.getNumSeqNos();
  }

  /**
   * Sets the wrapped IStateEvent's flag to specify it as highPriority.
   */
  @Override
  public void setHighPriority()
  {
    m_evt.setHighPriority();
  }

  /**
   * Returns the wrapped IStateEvent's flag that specifies whether this
   * is a high priority event.
   */
  @Override
  public boolean isHighPriority()
  {
    return m_evt.isHighPriority();
  }

  /**
   * Sets the wrapped IStateEvent's flag to specify that the caller waits for 
   * the flush of this event.
   */
  @Override
  public void setWaitingForFlush()
  {
    m_evt.setWaitingForFlush();
  }

  /*
   * (non-Javadoc)
   * @see progress.message.zclient.IStateEvent#waitForFlush()
   */
  @Override
  public void waitForFlush() throws InterruptedException
  {
    // Subclasses override this and setFlushUnflushable() with their own flush state, so waiters of
    // a subclass instance never wait on the wrapped event.
    m_evt.waitForFlush();
  }

  /*
   * (non-Javadoc)
   * @see progress.message.zclient.IStateEvent#setFlushUnflushable()
   */
  @Override
  public void setFlushUnflushable()
  {
    m_evt.setFlushUnflushable();
  }

  /**
   * Returns the wrapped IStateEvent's flag that specifies whether this
   * event is valid so it will run in the scheduler or not.
   */
  @Override
  public boolean hasValidSeqNo()
  {
    return m_evt.hasValidSeqNo();
  }

  /**
   * Sets the wrapped IStateEvent's sequence number.
   * 
   * @param seqno the wrapped IStateEvent's new sequence number.
   */
  @Override
  public void setSeqNo(long seqno)
  {
    m_evt.setSeqNo(seqno);
  }

  @Override
  public long getActionTrackingNum()
  {
    return m_evt.getActionTrackingNum();
  }

  @Override
  public void setActionTrackingNum(long trackingNum)
  {
    m_evt.setActionTrackingNum(trackingNum);
  }

  /**
   * Returns the wrapped IStateEvent's value that specifies whether it
   * can be delayed or not.
   * 
   * @return The boolean value from the wrapped IStateEvent as the current
   * value of this setting
   */
  @Override
  public boolean canBeDelayed()
  {
    return m_evt. canBeDelayed();
  }

  /**
   * Returns the wrapped IStateEvent's flag that specifies whether this
   * is a cancel event or not.
   */
  @Override
  public boolean cancelLog()
  {
    return m_evt.cancelLog();
  }

  /**
   * Gets the wrapped IStateEvent's flag that specifies whether this
   * as the beginning of a StateEventSet or not.
   */
  @Override
  public boolean startLog()
  {
    return m_evt.startLog();
  }

  /**
   * Whether or not the wrapped state event uses the client registry
   * @return boolean
   */
  @Override
  public boolean usesClientRegistry()
  {
    return m_evt.usesClientRegistry();
  }

  /**
   * Whether or not the wrapped state event uses clients subscriptions
   * @return boolean
   */
  @Override
  public boolean usesSubscriptionTable()
  {
    return m_evt.usesSubscriptionTable();
  }

  /**
   * Gets the wrapped IStateEvent's client id.
   */
  @Override
  public long getClientID()
  {
    return m_evt.getClientID();
  }

  /**
   * Returns the wrapped IStateEvent's return value, which indicates
   * whether the message must be buffered into the scheduler.
   */
  @Override
  public boolean mustBeBuffered()
  {
    return m_evt. mustBeBuffered();
  }

  /**
   * Calls write2log() on the wrapped IStateEvent.
   */
  @Override
  public void write2log(OutputStream out, long maxbytes) throws IOException, ELogEventTooLong
  {
    // The log record holds only the wrapped event's bytes. The wrapper itself writes nothing.
    m_evt.write2log(out, maxbytes);
  }

  /**
   * Calls writeToStream() on the wrapped IStateEvent.
   */
  @Override
  public void writeToStream(OutputStream os, boolean tteTTLConvert) throws IOException
  {
    m_evt.writeToStream(os, tteTTLConvert);
  }

  /**
   * Calls memsize() on the wrapped IStateEvent.
   */
  @Override
  public int memsize()
  {
    // This counts only the wrapped event's memory, not the wrapper.
    return m_evt.memsize();
  }

  /**
   * See comments in IStateEvent
   * 
   * @returns the log length of the wrappedStatEvent 
   */
  @Override
  public int length()
  {
    return m_evt.length();
  }

  /**
   * Returns the IStateEvent that is next in the queue, or null if it is
   * the end of the queue.
   */
  @Override
  public IStateEvent getNext()
  {
    // Queue links are stored on the wrapped event, so the wrapper and the wrapped event share one
    // queue position. The links may point at other events rather than at this wrapper.
    return m_evt.getNext();
  }

  /**
   * Sets the next IStateEvent in the queue.
   */
  @Override
  public void setNext(IStateEvent next)
  {
    m_evt.setNext( next );
  }

  /**
   * Returns the IStateEvent that is previous in the queue, or null if it 
   * is the first item in the queue
   */
  @Override
  public IStateEvent getPrev()
  {
    return m_evt.getPrev();
  }

  /**
   * Sets the prior IStateEvent in the queue.
   */
  @Override
  public void setPrev(IStateEvent prev)
  {
    m_evt.setPrev( prev );
  }

  /**
   * Returns whether or not the IStateEvent is in the queue.
   */
  @Override
  public boolean isInQueue()
  {
    return m_evt.isInQueue();
  }

  /**
   * Sets whether the IStateEvent is in the queue.
   * 
   * @param iq boolean that indicates whether the IStateEvent is in the queue.
   */
  @Override
  public void setInQueue( boolean iq )
  {
    m_evt.setInQueue( iq );
  }

  /**
   * Calls exec() on the wrapped IStateEvent.
   */
  @Override
  public void exec()
  {
    // Subclasses replace this without calling the wrapped exec().
    m_evt.exec();
  }
  
  /*
   * (non-Javadoc)
   * @see progress.message.zclient.IStateEvent#isAction()
   */
  @Override
  public boolean isAction()
  {
    return m_evt.isAction();
  }

  /*
   * (non-Javadoc)
   * @see progress.message.zclient.IStateEvent#setAction(boolean)
   */
  @Override
  public void setAction(boolean value)
  {
    m_evt.setAction(value);
  }

  
  @Override
  public boolean  utilizeActionProcessor()
  {
    return m_evt.utilizeActionProcessor();
  }

  /**
   * Returns the wrapped IStateEvent's replicate-only flag.
   */
  @Override
  public boolean isReplicateOnly() 
  {
    return m_evt.isReplicateOnly();
  }

  /**
   * gets the IStateEvent that only has the replicate() method 
   * defined within it.
   */
  @Override
  public IStateEvent getReplOnlyEvt() 
  {
    return m_evt.getReplOnlyEvt();
  }

  /**
   * Sets the wrapped IStateEvent's replicate-only event.
   */
  @Override
  public void setReplOnlyEvt(IStateEvent replOnlyEvt) 
  {
	m_evt.setReplOnlyEvt(replOnlyEvt);
  }
  
  @Override
  public short type()
  {
    // Type-based handling sees the wrapped event's type, not the wrapper's.
    return m_evt.type();
  }
  
  @Override
  public void saveMemory()
  {
    m_evt.saveMemory();
  }
  
  @Override
  public boolean delayLogLimiterRelease()
  {
    // This is the only method not delegated. It returns false whatever the wrapped event would
    // report.
    return false;
  }
 }
