package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EGeneralException;
import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.IndexedList;
import progress.message.util.QueueUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * AgentDelayedDeliveryQueue implementation - supports the use
 * of delayed message delivery.
 * <p>
 * "Delayed" messages are delivered when the "delivery time" attribute in the
 * Sideband header is reached.
 * <p>
 * Delayed queues are local only and never clustered.
 */
public class AgentDelayedDeliveryQueue
    extends 
      BaseAgentQueue
    implements 
      IAgentQueue, 
      ISavableAgentQueue
{

    ////////////////////////////////////////////////////////////////////////////
    // Instance properties  
    ////////////////////////////////////////////////////////////////////////////

    private String            m_name;       // destination name like ETOE.Q.MYQUEUE
    private String            m_address;    // destination address like $Q.MYQUEUE        
    private AgentRegistrar    m_reg;        // AgentRegistrar deal with Client
    private Label             m_emptyLabel; // empty label as SOURCE ID
    private DelayedDeliveryQueue m_queue;   // inner delayed delivery queue object

    private int  m_state = 0;
    private boolean  m_global = false;
    private boolean  m_clustered = false;
    private boolean  m_readOnly = false;
    private boolean  m_readExclusive = false;
    private boolean  m_writeOnly = false;
    private boolean  m_writeExclusive = false;

    // Tracks the number of non delayable receivers.
    private int  m_nonDelayableReceiverCount = 0;
    Object m_dispatchLock = new Object();

    /** indicates the type of the saved element this queue can save and restore */
    static final int s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE =  1;

    /**
     * Constructs a AgentQueue with the specified name.
     * 
     * @param qName the name of the queue
     * @param ddq  delayed delivery queue object
     * @param reg  AgentRegistrar object
     */
    public AgentDelayedDeliveryQueue(String qName, DelayedDeliveryQueue ddq, AgentRegistrar reg)
    {
        // A debug name is given to the base class only when global debugging is on.
        super((DebugState.GLOBAL_DEBUG_ON)? "AgentDelayedDeliveryQueue" : null);
        m_queue = ddq;
        initInstance(qName, reg);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Implements Queue Interfaces  
    ////////////////////////////////////////////////////////////////////////////


    /**
     * The implementation of AgentQueue's clearExpiredMsgs().
     */
    @Override
    public synchronized void clearExpiredMsgs() throws InterruptedException
    {
        // The remote-subscription flag has no effect in this queue, so false is passed.
        clearExpiredMsgs(false);
    }

    /**
     * The implementation of ISavableAgentQueue's clearExpiredMsgs().
     * Lets the inner queue check for expired msgs and then updates
     * the queue statistics.
     *
     * @param checkRemoteSubscriptionDeletion boolean, not used by this queue
     */
    public synchronized void clearExpiredMsgs(boolean checkRemoteSubscriptionDeletion) throws InterruptedException
    {
        // Expired messages are purged before the stats refresh, so the refreshed counts exclude
        // them.
        m_queue.checkForExpiredMsgs();
        updateQueueStats();
    }

    @Override
    public void onOutstandingLocalClientGetRequests()
    {
    }

    
    /**
     * See {@link IAgentQueue}.
     */
    @Override
    public void get(long cid, short requestType, int count, boolean isRemoteGetRequest)
    {
        IMgram m = null;
    
        switch(requestType)
        {
        case 1: // receive
            {
                if (DEBUG)
                {
                    debug("RCV request from CID:" + cid +
                          ", Count:" + count);
                }
                // A plain receive is not served here. It is recorded as a pending request.
                addRequest(cid, count, isRemoteGetRequest);
            }
            break;
    
        case 2: // receive without waiting
            {
                if (DEBUG)
                    debug("RCVNOWAIT request from CID:" + cid + ", Count:" + count);
                // Dequeue, admin notification and delivery all run under the m_queue lock. This is
                // the same object getDequeueLock returns, so other dequeuers are held off until
                // the message is either delivered or put back.
                synchronized(m_queue)
                {
                    m = m_queue.dequeue(cid);

                    //publish to admin
                    IClientContext cc;
                    try
                    {
                        cc = m_reg.getClient(cid);
                        // The notification tells the client whether the no-wait receive found a
                        // message. It is published before delivery.
                        String subject = QueueUtil.getQueueClientSubject(cc.getUid(),
                                                                         cc.getAppid(),
                                                                         (m == null)? "queueEmpty" : "queueNotEmpty");
                        //publish synchronously
                        Envelope env = new Envelope(new Message(subject));
                        m_reg.getAdminSession().publish(env, 0, false);
                        if (DEBUG)
                            debug("Sent notification to:" + subject);
                        //if get returned message, deliver
                        if (m!=null)
                            deliver(m, cid);

                    }
                    catch (EClientNotRegistered ex)
                    {
                        // If the client is not registered or publishing fails, the message goes
                        // back to the queue with its redelivery state kept, and nothing is
                        // delivered. The same recovery applies in the two handlers below.
                        m_queue.reenqueue(m, true);
                        return;
                    }
                    catch (ESecurityGeneralException ex)
                    {
                        m_queue.reenqueue(m, true);
                        return;
                    }
                    catch (EGeneralException ex)
                    {
                        m_queue.reenqueue(m, true);
                        return;
                    }
                }
            }
            break;
        case 3: // browse
            {
                if (DEBUG)
                {
                    debug("BROWSE request from CID:" + cid +
                          ", Count:" + count +
                          ", for queue:" + getQueueName());
                }
                try
                {
                    // At most count messages are browsed. The loop also ends as soon as browse
                    // returns null. Guaranteed messages are marked reliable before they are sent.
                    while((count > 0) && ((m = m_queue.browse(cid)) != null))
                    {
                        if(m.isGuarenteed()) 
                            m.setReliable();
                        deliver(m, cid);
                        count--;
                    }
                    // A remaining count means the browse cursor ran out before the request was
                    // filled, so the client is told the browse has ended. A failure to publish
                    // that notice is ignored.
                    if (count > 0)
                    {
                        //publish to admin
                        IClientContext cc = null;
                        // If the client is gone or a security check fails here or in deliver, the
                        // browse ends quietly, and messages already sent stay sent.
                        cc = m_reg.getClient(cid);
                        String uid = cc.getUid();
                        String appid = cc.getAppid();
                        Session sn = m_reg.getAdminSession();
                        Message reply = new Message();
                        reply.setSubject(QueueUtil.getQueueClientSubject(uid, appid, "endOfBrowse"));
                        try
                        {
                            sn.publish(reply, 0, false);
                        }
                        catch(EGeneralException ex)
                        {
                            // ignored
                        }
                    }
                }
                catch (EClientNotRegistered ex)
                {
                    return;
                }
                catch (ESecurityGeneralException ex)
                {
                    return;
                }
            }
            break;
        }
    }

    /**
     * Returns the name of the queue.
     *
     * @return the name of the queue.
     */
     @Override
     public String getQueueName()
     {
         return m_name;
     }


    /**
     * Returns the name address the queue.
     *
     * @return the address of this Queue.
     */
    @Override
    public String getQueueAddress()
    {
        return m_address;
    }

    /**
     * restore the IndexedList into the queue
     * 
     * @param unacked IndexedList which contains the unacked messages
     * @param preserveRedelivery boolean
     * @param notifyMsgEnqueued boolean
     */
    @Override
    public void restore(IndexedList unacked, boolean preserveRedelivery, boolean notifyMsgEnqueued)
    {
      restore(unacked.elements(), preserveRedelivery, notifyMsgEnqueued);
    }

    /**
     * restore the enumeration of the IndexedStatusMgram into the queue
     * 
     * @param enu Enumeration
     * @param preserveRedelivery boolean
     * @param notifyMsgEnqueued boolean
     */
    @Override
    public void restore(Enumeration enu, boolean preserveRedelivery, boolean notifyMsgEnqueued)
    {
      if (!enu.hasMoreElements())
          return;
  
      // The enumeration is copied into an array first so it can be walked from the last element to
      // the first. An empty enumeration returns at once, with no dispatch and no stats update.
      Vector v = new Vector();
      while (enu.hasMoreElements())
      {
          v.addElement(enu.nextElement());
      }
      
      Object[] msgs = new Object[v.size()];
      v.copyInto(msgs);

      if (DEBUG)
          debug("restoring " + msgs.length + " messages to queue");
          
      synchronized (m_queue)
      {
          // Messages are reenqueued in reverse order of the enumeration. Changing the loop
          // direction changes the order reenqueue receives them in.
          for (int i = msgs.length - 1; i >= 0; i--)
          {
              IMgram m = (IMgram)msgs[i];
              if (DEBUG)
                  debug("restoring " + m.getGuarenteedTrackingNum());
              m_queue.reenqueue(m, preserveRedelivery);
          }
      }
      // Dispatching starts only when the caller asks for it, but the stats below are always
      // refreshed.
      if (notifyMsgEnqueued)
      {
          initiateDispatching();
      }
      updateQueueStats();
    }

    /**
     * implementation of AgentQueue unreserve
     */
    @Override
    public void unreserve(int size)
    {
        m_queue.unreserve(size);
    }
  
     /**
      * See {@link IAgentQueue}.
      */    
    @Override
    public void acknowledge(long tracking, long ackTracking)
    {
        // not supported
    }

  
     /**
      * See {@link AgentQueue}.
      */
    @Override
    public void clear() throws InterruptedException
    {
        m_queue.clear();
    }
  
  
    /**
     * See {@link AgentQueue}.
     */
    @Override
    synchronized public void close()
    {
        // The state is closing while dispatch shuts down, and closed once that returns. This
        // method is synchronized with start, so the two cannot interleave.
        m_state = 4; // closing
        dispatchShutdown();
        m_state = 5; // closed
    }
  
    /**
     * See {@link IAgentQueue}.
     */
    @Override
    public boolean closeBrowser(long clientId)
    {
        return m_queue.closeBrowser(clientId);
    }

    @Override
    public void closeReceiver(long clientId)
    {
        // not supported
    }

    /**
     * See {@link IAgentQueue}.
     */
    @Override
    public IMgram dequeue(long clientId) throws InterruptedException
    {
        return null;  // not used, returns null if called
    }

    /**
     * See {@link IAgentQueue}.
     */
    @Override
    public IMgram dequeueByTrackingNum(long trackingNum)
    {
        return null;  // not used, returns null if called
    }

    /**
     * See {@link IAgentQueue}.
     */    
    @Override
    public int dispatch(long clientId, int count, boolean forRemoteBroker)
        throws InterruptedException
    {
        if (DEBUG)
        {
            debug("dispatch: count of enqueued msgs = " +
                  getTotalEnqueued());
        }
       
        // The client id, count and remote flag are ignored. Dispatch is driven only by delivery
        // times, not by a receiver's request.
        int dispatched = dispatchDelayedMsgs();
       
        if (DEBUG)
        {
            debug("dispatch: count of dispatched msgs = " +
                  dispatched);
        }
       
        return dispatched;
    }

    /**
     * Attempt to dispatch messages that have been sitting in the
     * delayed delivery queue where their dispatch time is in the past.
     *
     * @return the number of messages that were delivered
     */
    private synchronized int dispatchDelayedMsgs()
    {
          // Returning early on an empty queue still wakes threads waiting on this object's
          // monitor. This is the monitor held by every synchronized method here, including this
          // one.
          if (m_queue.m_totalEnqueuedCount == 0)
          {
              notifyAll();
              return 0;
          }

        // start after the token above the highest non-empty priority
        QElement curElement = m_queue.m_queuePriorityToken[m_queue.m_highestNonEmptyPriority+1].getNext();
        int dispatched = 0;
        // Every call walks the whole list from the start token. Expired messages are removed on
        // the way, and only due messages are dispatched.
        while (curElement != null)
        {
            // skip the tokens
            if (curElement instanceof QToken)
            {
            curElement = curElement.getNext();
            }
            else
            {
                SavableQElement elem = (SavableQElement)curElement;
                // The next element is read before this one may be dequeued below, so removing it
                // does not break the walk through the list.
                curElement = elem.getNext();
          
                int reason = 0;

                // Reason 0 means the message stays for delivery checks. Reason 1 marks it expired
                // and is passed on to the cleanup dequeue.
                if (m_queue.hasMsgExpired(elem))
                {
                    reason = 1; // expired
                }

              if (reason != 0)
              {
                 if (DEBUG)
                 {
                    debug("message expired before dispatch = " + elem);
                 }
                m_queue.dequeueMsgForCleanup(elem, reason);
                // Stats are refreshed after each expired removal, so counts stay current even if
                // the walk is cut short later.
                updateQueueStats();
                  continue;
              }
              else
              {
                IMgram payload = m_queue.retrieve(elem);
                // A message with no sideband data, or no JMSDeliveryTime property in it, stays in
                // the queue. In this loop only expiry removes it.
                if (!payload.hasSidebandData())
                {
                    continue;
                }
                Long deliveryTime = (Long)payload.getSidebandDataReadOnly().getProperty("JMSDeliveryTime");
                // A message is due once its delivery time is at or before the wall clock. With
                // deliveryTime 10000 it is skipped when the time is 9999 and dispatched when it is
                // 10000.
                if (deliveryTime == null || (deliveryTime > System.currentTimeMillis()))
                {
                    continue;
                }
                if (DEBUG)
                {
                    debug("message ready to dispatch = " + elem);
                }
                long tmInQueue = 0;
                try
                {                    
                  long enqTm = elem.getEnqueueTime();
                  // A message enqueued at 1000 and dispatched at 1500 spent 500 ms in the queue.
                  // An enqueue time of 0 or less yields 0, and the time-in-queue statistic is then
                  // not updated.
                  tmInQueue = enqTm > 0 ? System.currentTimeMillis() - enqTm : 0;

                  // dequeue the msg for its ultimate delivery
                  if (m_queue.dequeueMsgForUltimateDelivery(elem))
                  {
                      // dispatched a msg 
                      dispatched++;
                      updateQueueDelvStats(payload);
                      if(tmInQueue > 0) updateStatistic(m_timeInQueueStat, tmInQueue);
                  }
                }
                catch (InterruptedException ex) 
                {
                    BrokerComponent.getComponentContext().logMessage(ex, 1);
                    // An interrupt stops the walk, but the finally block still updates the stats.
                    // The space-available and notifyAll calls after the loop also still run.
                    break;
                }
                finally
                {
                    updateQueueStats();
                }
              }

            } // while processing an msg
        } // while not null element
        m_queue.notifySpaceAvailable();
        notifyAll();

        return dispatched;
    }

    /**
     * See {@link IAgentQueue}.
     */
    @Override
    public void enqueue(IMgram m)
    {
        long size = 0;

        // Only guaranteed messages are accepted. Any other message throws before the queue is
        // touched.
        if (!m.isGuarenteed())
        {
            throw new EAssertFailure("Attemped to enqueue unguaranteed message");
        }

        synchronized (m_queue)
        {
            m_queue.enqueue(m);
            if (DEBUG)
            {
                // The size is read only for the debug line, so it stays 0 when debugging is off.
                size = m_queue.getCurrentTotalSize();
            }
            // This notifies inside the m_queue lock, which Java requires, and wakes threads
            // waiting on the dequeue lock.
            m_queue.notifyAll();
        }

        // initiate dispatching
        initiateDispatching();

        if (DEBUG)
        {
            debug("Enqueued TKID:" + m.getGuarenteedTrackingNum()+
                  ", PRI:" + m.getPriority()+ 
                  ", Queue Size:" + size + 
                  (m.isJMSPersistent()? " PERSISTENT" : ""));
        }
        updateQueueStats();
        updateQueueRcvdStats(m); 
    }	

    /**
     * implementation of AgentQueue forceReserve
     */
    @Override
    public boolean forceReserve(IMgram m)
    {
        return m_queue.forceReserve(m);
    }

    /**
     * implementation of AgentQueue force save
     */
    @Override
    public void forcedSave()
    {
        m_queue.forcedSave();
    }
  
    /**
     * returns the lock used to dequeue elements from a queue.
     */
    @Override
    public Object getDequeueLock()
    {
        return m_queue; 
    }

    /**
     * implementation of AgentQueue getMaxQueueSizeInKiloBytes
     */
    @Override
    public int getMaxQueueSizeInKiloBytes()
    {
        return m_queue.getMaxQueueSizeInKiloBytes();
    }
    
    @Override
    public synchronized int getNonDelayableReceiverCount()
    {
        return m_nonDelayableReceiverCount;
    }

    /**
     * implementation of AgentQueue getMaxQueueSizeInBytes
     */
    @Override
    public long getMaxQueueSizeInBytes()
    {
        return m_queue.getMaxQueueSizeInBytes();
    }
  
    /**
     * See {@link IAgentQueue}.
     */
    @Override
    public int getQueueType()
    {
        return QueueTypeConstants.DELAYED_DELIVERY_QUEUE;
    }
  
    /**
     * See {@link IAgentQueue}.
     */
    @Override
    public int getReceiverCount()
    {
        return 0;  // not used
    }
    
    /**
     * implementation of ISavableAgentQueue getSaveThresholdInKiloBytes
     */
    @Override
    public int getSaveThresholdInKiloBytes()
    {
        return m_queue.getSaveThresholdInKiloBytes();
    }
    
    /**
     * See {@link IAgentQueue}.
     */
    @Override
    public int getTotalEnqueued()
    {
        return m_queue.getCurrentEnqueuedCount();
    }
    
    /**
     * See {@link IAgentQueue}.
     */
    @Override
    public long getTotalSize()
    {
        return m_queue.getCurrentEnqueuedSize();
    }

    /**
     * See {@link BaseAgentQueue}.
     */
    @Override
    protected long getOldestEnqueueTime()
    {
        return m_queue.getMinEnqueueTime();
    }
    
    /**
     * See {@link IAgentQueue}.
     */
    @Override
    public boolean isReadExclusive()
    {
        return m_readExclusive;
    }
    
    /**
     * See {@link IAgentQueue}.
     */
    @Override
    public boolean isReadOnly()
    {
        return m_readOnly;
    }

     /**
      * See {@link IAgentQueue}.
      */    
    @Override
    public boolean isWriteExclusive()
    {
        return m_writeExclusive;
    }
    
    /**
     * See {@link IAgentQueue}.
     */
    @Override
    public boolean isWriteOnly()
    {
        return m_writeOnly;
    }
  
    /**
     * See {@link IAgentQueue}.
     */
    @Override
    public boolean isGlobal()
    {
	return m_global;
    }

    /**
     * See {@link IAgentQueue}.
     */
    @Override
    public boolean isClustered()
    {
      return m_clustered;
    }

    /**
     * See {@link IAgentQueue}.
     */
    @Override
    public boolean openBrowser(long clientId) throws ParseException, TokenMgrError
    {
        return m_queue.openBrowser(clientId, null);
    }

    /**
     * See {@link IAgentQueue}.
     */
    @Override
    public boolean openBrowser(long clientId, String selector) throws ParseException, TokenMgrError
    {
        return m_queue.openBrowser(clientId, selector);
    }

    /**
     * See {@link IAgentQueue}.
     */
    @Override
    public boolean openReceiver(long clientId) throws ParseException, TokenMgrError
    {
        return false; // this is not used and not supported
    }

    /**
     * See {@link IAgentQueue}.
     */
    @Override
    public boolean openReceiver(long clientId, String selector) throws ParseException, TokenMgrError
    {
        return false;  // this is not used and not supported
    }

     /**
      * See {@link BaseAgentQueue}.
      */    
    @Override
    public void put(IMgram mgrm, long sender_cid)
    {
        // Enqueue already starts dispatching. The notify afterwards also wakes any thread waiting
        // on m_dispatchLock.
        enqueue(mgrm);
        synchronized (m_dispatchLock)
        {
          m_dispatchLock.notifyAll();
        }
    }

    /**
     * implementation of AgentQueue reserve
     */
    @Override
    public boolean reserve(IMgram m)
    {
      return m_queue.reserve(m);
    }

    /**
     * implementation of AgentQueue reserve
     */
    @Override
    public boolean reserve(int size)
    {
        return m_queue.reserve(size);
    }
  
     /**
      * See {@link IAgentQueue}.
      */    
    @Override
    synchronized public void restore(List elems)
    {
      int numElements = elems.size();
      Object[] obj = {new Integer(elems.size()).toString(), getQueueName()};
      BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("RESTORING_COUNT"), 
                                                                            obj), 
                                                       3);
      // The difference between elements given and elements restored is logged as expired. For
      // example, 10 elements with 7 restored logs 3 expired.
      int count = m_queue.restore(elems);
      if (count < numElements)
      {
            Object[] obj1 = {new Integer(numElements - count).toString(), 
                             getQueueName()};
            BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("MESSAGES_EXPIRED"), 
                                                                                  obj1), 
                                                             3);          
      }
      Object[] obj1 = {new Integer(count).toString(), 
                       getQueueName()};
      BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("RESTORED_COUNT"), 
                                                                            obj1), 
                                                       3);
      // Waiters on m_dispatchLock are woken only after the restore has finished and been logged.
      synchronized (m_dispatchLock)
      {
          m_dispatchLock.notifyAll();
      }
      updateQueueStats();
    }
  
    /**
     * See {@link IAgentQueue}.
     */
    @Override
    public void setFlowControl(boolean fc)
    {
        // not supported
    }
    
    /**
     * See {@link IAgentQueue}.
     */
    @Override
    public void setGlobal(boolean global)
    {
        // The argument is ignored, so isGlobal always returns false. The start message therefore
        // always reports the queue as local.
        m_global = false; // not supported
    }
    
    /**
     * See {@link IAgentQueue}.
     */
    @Override
    public void setClustered(boolean clustered)
    {
        // The argument is ignored, so isClustered always returns false and the start message
        // always reports the queue as non-clustered.
        m_clustered = false; // not supported
    }
  
    /**
     * See {@link IAgentQueue}.
     */
    @Override
    public void setMaxQueueSizeInBytes(long max)
    {
        m_queue.setMaxQueueSizeInBytes(max);
    }

    /**
     * implementation of AgentQueue setMaxQueueSizeInKiloBytes 
     */
    @Override
    public void setMaxQueueSizeInKiloBytes(int max)
    {
        m_queue.setMaxQueueSizeInKiloBytes(max);
    }

    /**
     * See {@link IAgentQueue}.
     */    
    @Override
    public void setReadExclusiveMode(boolean mode)
    {
        m_readExclusive = mode;
    }
    
    /**
     * See {@link IAgentQueue}.
     */
    @Override
    public void setReadOnlyMode(boolean mode)
    {
        m_readOnly = mode;
    }
    /**
     * See {@link ISavableAgentQueue}.
     */
    @Override
    public void setSaveThresholdInKiloBytes(int newSaveThreshold)
    {
        m_queue.setSaveThresholdInKiloBytes(newSaveThreshold);
    }
    
    /**
     * See {@link IAgentQueue}.
     */
    @Override
    public void setWriteExclusiveMode(boolean mode)
    {
        m_writeExclusive = mode;
    }
    
    /**
     * See {@link IAgentQueue}.
     */
    @Override
    public void setWriteOnlyMode(boolean mode)
    {
        m_writeOnly = mode;
    }
    
    /**
     * Make this queue operational. A queue becomes non-operational by
     * being deleted or its parent connection being deleted.
     */
    @Override
    public synchronized void start()
    {
        // The start message is logged only while the queue processor is not started yet. Dispatch
        // startup below runs in both cases.
        if (!m_reg.getQueueProc().isStarted())
        {
           // start called while the queue processor is not started.
           String gl = isGlobal() ? prAccessor.getString("GLOBAL") : prAccessor.getString("LOCAL");
           String se = isReadExclusive() ? prAccessor.getString("EXCLUSIVE") : prAccessor.getString("SHARED");
           String cl = isClustered() ? prAccessor.getString("CLUSTERED") : prAccessor.getString("NONCLUSTERED");
        
           Object[] obj = {
                              getQueueName(), 
                              gl, 
                              cl, 
                              se, 
                              new Integer(getSaveThresholdInKiloBytes()).toString(), 
                              new Integer(getMaxQueueSizeInKiloBytes()).toString()};        
           BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("STARTING_QUEUE"), obj), 
                                                            3);
        }
        // The state becomes started only after dispatch startup returns.
        dispatchStartup(m_reg.getQueueProc().getDispatcher());
        m_state = 3; // started
    }

    ////////////////////////////////////////////////////////////////////////////
    // private Instance Methods 
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * deliever the Mgram to one receiver
     * 
     * @param m IMgram to deliever
     * @param clientId destination clientId
     * @return boolean
     * @exception EClientNotRegistered when the client is not registered
     * @exception ESecurityGeneralException when there is a security exception 
     */
    private boolean deliver(IMgram m, long clientId)
        throws EClientNotRegistered, ESecurityGeneralException
    {
        IClientContext cc = null;
        int sendStatus = 0;
        
        if (DEBUG)
	    {
	        debug("Message sent as " + 
                (m.isGuarenteed()?"guaranteed":"reliable") );
        }
        
        // retrieve client regcontext
        cc = m_reg.getClient(clientId);
        
        if (DEBUG) debug("Sending mgram: " + m + " to client " +
                         clientId);
        
        // send msg to client
        sendStatus = cc.send(m, m_emptyLabel, null); 
        
        if (DEBUG)
        {
            String stat = null;  
            switch (sendStatus)
            {
            case 0: 
                stat = "ACCEPTED"; 
                break;
            case 1: 
                stat = "REJECTED"; 
                break; 
            case 2: 
                stat = "DISCARDED"; 
                break;
            default:
                stat = "UNKNOWN";
                break;
            }; 
            debug("IMgram sent to CID: " + clientId + 
                  ", status = " + stat);
        }

        // Only a rejected send puts the message back and returns false. Discarded and unknown
        // statuses count as delivered, and the browse loop ignores the result in any case.
        if(sendStatus == 1)
        {
            // rejected, re-enqueue
            synchronized(m_queue)
            {
                m_queue.reenqueue(m, true);
                // This wakes threads waiting on the dequeue lock now that the queue holds the
                // message again.
                m_queue.notifyAll(); 
            }
            updateQueueStats();
            return false;
        }
        return true;
        
    } 

    /**
     * Decrement the non delayable receiver connection count.
     * This count only counts receivers on non delayable connections.
     */
    @Override
    public synchronized void decrementNonDelayableReceiverCount() 
    {
        // Increment, decrement and getter share this object's monitor, so they never race each
        // other.
        m_nonDelayableReceiverCount--;
    }
    
    /**
     * Increment the non delayable receiver connection count.
     * This count only counts receivers on non delayable connections.
     */
    @Override
    public synchronized void incrementNonDelayableReceiverCount() 
    {
        m_nonDelayableReceiverCount++;
    }
    
    /*
     * initialize class instance
     *
     * @param qName the name of the queue*
     */
    private void initInstance(String qName, AgentRegistrar reg)
    {
        m_name = qName;
        // The address is the name prefixed with "$Q.", so "A" becomes "$Q.A".
        m_address = "$Q." + m_name;
        m_reg = reg;    
        // One empty label is created here and reused as the source label for every send in
        // deliver.
        m_emptyLabel = new Label();
        initMetrics ();
    }

    @Override
    public long getPercentageFull()
    {
        // This is a whole percentage truncated by integer division: 512 KB used of 1024 KB gives
        // 50, and 1023 bytes of 1024 gives 99. A maximum of 0 throws ArithmeticException.
        return (m_queue.getCurrentEnqueuedSize() * 100) / (m_queue.getMaxQueueSizeInBytes());
    }

} // end class AgentDelayedDeliveryQueue
