package progress.message.broker;

import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.EDuplicateKey;
import progress.message.util.IndexedList;
import progress.message.util.PriorityQueue;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.IExpirePrecheck;
import progress.message.zclient.IPTPFlowControlHandler;
import progress.message.zclient.OutQueue;
import progress.message.zclient.PrioQueueLimiter;
import progress.message.zclient.SenderQueue;

/**
 * This subclass of SenderQueue provides specific behavior
 * for the MgramSender, handling the mgram specific
 * queuing and dequeuing logic.
 */
public class MgramSenderQueue extends SenderQueue
{
  IClientContext m_cc = null;


  public MgramSenderQueue(OutQueue oq, PrioQueueLimiter outQueueLimiter,
	       IndexedList pendingQmsgs, PrioQueueLimiter pendingQmsgLim,
	       String localNodeName, IClientContext cc)
  {
    super(cc,oq,outQueueLimiter,
            pendingQmsgs, pendingQmsgLim, localNodeName);

    if( DebugState.GLOBAL_DEBUG_ON ) debugName("MgramSenderQueue");
    m_cc = cc;
  }

  void setCC(IClientContext cc) { m_cc = cc; }

  private IExpirePrecheck m_precheck = null;


  /**
   * Set the expire precheck here and on the OutQueue.
   */
  public void setExpirePrecheck(IExpirePrecheck precheck)
  {
    // The same precheck is used by the out queue's own expiry scan and by isMsgExpired.
    m_outQueue.setExpirePrecheck(precheck);
    m_precheck = precheck;
  }


  /**
   * Push the message onto the outgoing Q with the given
   * priorities and count it in the out limiter.
   */
  public synchronized void enqueuePriorityPush(IMgram mgram, int prio,
                                               int pushPrio)
  {
    m_outQueue.enqueuePriorityPush(mgram, prio, pushPrio, true);
    // A pushed message is counted in the out limiter just like an enqueued one.
    m_outLimiter.add(mgram.getLimiterSize(), prio);
  }


  /**
   * Place the message in the outgoing Q.
   * Queue messages pass through PTP flow control first.
   */
  @Override
  public synchronized void enqueue(IMgram m, int prio)
    throws EMgramFormatError
  {
    // For queue messages, prio is ignored and the mgram's own priority is used. Other
    // messages use the caller's priority.
    // queue messages
    if( m.getBrokerHandle().getLocalQueueName() != null)
    {
      IPTPFlowControlHandler fc = m_cc.getPTPFlowControlHandler();

      if( fc != null && fc.interceptBlocked(m) )
      {
	// A blocked discardable message is dropped without being counted anywhere.
	if( m.isDiscardable() ) // blocked discardables are dropped
	{
	  return;
	}
	// held by flow control, still counted and kept pending
      }
      else // send otherwise...
      {
	m_outQueue.enqueue(m,m.getPriority(),true);

      }
	// this size is the estimated mem usage for this message.
	// it isn't exact, but will also be subtracted as such when
	// delivered
	int len = m.getLimiterSize();
	// A blocked non-discardable message is not on the out queue, but it is still counted in the
	// out limiter and kept pending.
	prio =  m.getPriority();
	m_outLimiter.add( len , prio );



	    // only add to pending queue if this is a guaranteed msg
	    // and it isn't a discardbale message
	    if( m.isGuarenteed() && !m.isDiscardable() )
	    {
	      try
	      {
	        // On a duplicate tracking number, append throws before the limiter add, so each
	        // tracking number is counted once in the pending limiter.
	        m_pendingQmsgs.append( m.getGuarenteedTrackingNum(), m );
	    // if an exception is thrown, we do not want to add the size
	    // since the append() failed.
		m_pendingQmsgsLimiter.add(len, prio);
	      }
	      catch (EDuplicateKey e)
	      {
		//just eat the error
	      }
	    } // end, if queue message
    }
    else
    {
	    m_outQueue.enqueue(m,prio,true);
      m_outLimiter.add( m.getLimiterSize(), prio );
    }
    // Waiters on this monitor are woken after every limiter change.
    notifyAll();
  }


  /**
   * call dequeue at or above priority
   * @return first eleement of max priority or null if none
   **/
  @Override
  public synchronized Object dequeueAtOrAbove(int prio)
  {
    Object obj = m_outQueue.dequeueAtOrAbove(prio);
    if (obj==null)
      return null;

    int len = 0;
    IMgram m = (IMgram) obj;
    len =  m.getLimiterSize();
    prio =  m.getPriority();

    // The size and priority are taken from the mgram, matching the values added on the
    // queue-message enqueue path.
    m_outLimiter.add( -len, prio );

    notifyAll();
    return obj;
  }

  @Override
  public synchronized Object dequeue(int prio)
  {
    Object obj = null;
    
      if( (obj = m_outQueue.dequeue(prio)) == null)
      {
        return null;
      }
      int len=0;
      IMgram m = (IMgram) obj;
      len =  m.getLimiterSize();
      prio =  m.getPriority();
      m_outLimiter.add( -len, prio );

    notifyAll();
    return obj;
  }


  /**
   * Return messages that are no longer valid.
   */
  @Override
  public Vector getExpiredMsgs()
  {
    Vector v = m_outQueue.getExpiredMsgs( m_outLimiter);

    // See if the expired msg is a block of something (queue full)
    // and clear the block if so;
    //
    IPTPFlowControlHandler fc = m_cc.getPTPFlowControlHandler();
    // The flow control handler is given the expired messages so it can clear any block they
    // caused.
    if( fc != null ) fc.removeExpired(this, v);

    return v;
  }

  @Override
  public boolean isMsgExpired(Object obj)
  {
    IMgram m = (IMgram ) obj;
    // This flag overrides both the precheck and the TTE.
    if( m.getNoOutqueueExpire() )
    {
        return false;
    }
    // Any nonzero precheck result counts as expired.
    if( m_precheck != null &&
        ( m_precheck.precheck(m) !=  0 ) )
    {
      return true;
    }
    if( !m.isTTE() )
    {
        return false;
    }
    long expTm = m.getTTE();
    long now = System .currentTimeMillis();
    // A message is expired only when its TTE is strictly earlier than the current time in
    // milliseconds.
    if( expTm < now )
    {
        return true;
    }

    return false;
  }



  @Override
  public PriorityQueue getOutputQueue()
  {
    return m_outQueue;
  }

  @Override
  public PrioQueueLimiter getOutputQueueLimiter()
  {
    return m_outLimiter;
  }

  @Override
  public IndexedList getQueueMsgPendingQueue()
  {
    return m_pendingQmsgs;
  }


  /**
   * Indicate which flow control class controls the number
   * of messages on this queue.
   */
  @Override
  public String getFlowControlName() { return "MgramSenderQueue on "+ Config.BROKER_NAME+ " for: "+m_cc; }


}
