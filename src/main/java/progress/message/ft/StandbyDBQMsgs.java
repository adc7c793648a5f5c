package progress.message.ft;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedMap;

import progress.message.broker.BrokerDatabase;
import progress.message.broker.IDBQMsgs;
import progress.message.broker.LogEvent;
import progress.message.db.EDatabaseException;
import progress.message.zclient.DebugObject;

/**
 * This class is used by the standby broker to store a list of
 * message tracking numbers for those messages that are stored in
 * the DBQ and are not yet consumed.  All access is synchronized
 * on m_dbQMsgs.
 * 
 * Clients can add messages to the structure, as well as check the status
 * of a message to see if it has already been consumed or not.  Messages
 * can also be removed from the structure upon consumption or during 
 * synchronization.  In addition, there is a mechanism to be notified when
 * the status of a message becomes known.  For instance, a checkstatus
 * can come with a "inform me of the status later of this message" flag.
 * Later on when we know the status of the message we can queue up an
 * event to notify the client.
 * 
 * The standby broker also communicates with this class during the dynamic
 * synchronization phase in which the active broker state is replicated
 * to the standby broker while the active is still processing requests.
 */
public class StandbyDBQMsgs extends DebugObject implements IDBQMsgs
{
  /**
   * The list of all messages that are currently in the DBQ.  This
   * structure is both synchronized and ordered by tracking number.
   * Whenever the map is iterated, m_dbQMsgs is explicitly locked.
   */
  private SortedMap m_dbQMsgs;
  
  /**
   * If during the checkStatus call, we didn't know whether the
   * message has been deleted or not, then we need to inform the
   * client once we find out information by keeping this list
   * containing the tracking numbers of this kind of message.
   */
  private HashMap m_trackingNumsToInform;
  
  /**
   * This is for the sync messages only.  When we receive the "syncBegin"
   * event from the active, we will need to keep track of what was originally
   * in the list of m_trackingNumsToInform so we can honor those requests
   * later on.
   */
  private HashMap m_backupTrackingNumsToInform;
  
  /**
   * During synchronization this structure keeps the update events
   * for the tracking numbers from m_backupTrackingNumsToInform whose
   * status became known; they are queued on recovery completion.
   */
  private HashMap m_syncTrackingNumsToInform;
  
  /**
   * Keeps track of what messages have been consumed.  This data is
   * in addition to what's only in the m_dbQMsgs map.
   * <PTP_id, status>
   */
  private HashMap m_deleteStatus;
  
  /**
   * The replication demultiplexer class.
   */
  private ReplicationDemultiplexer m_demux;
  
  /**
   * Knows when recovery is done.
   */
  private boolean m_recoveryComplete;
  
  /**
   * Knows when a sync with the active is in progress.
   */
  private boolean m_inSync;
  
  /**
   * Call counter used only for debug output.
   */
  private long m_numCalls;
  
  /**
   * Constructs the synchronizedSortedMap.
   * 
   * @param db The broker database obj
   * @param demux The replication demultiplexer obj
   * 
   * @throws EDatabaseException
   */
  public StandbyDBQMsgs(BrokerDatabase db , ReplicationDemultiplexer demux) 
    throws EDatabaseException 
  {
    // Keys are tracking numbers as Long. completeRecovery() also reads the values as Long tracking
    // numbers, and add() stores the same Long as both key and value.
    super("StandbyDBQMsgs");
    m_inSync = false;
    m_recoveryComplete = false;
    // make sure the synchronizedSortedMap is locked prior to iterating over it,
    // or else we can throw the ConcurrentModificationException
    m_dbQMsgs = Collections.synchronizedSortedMap(db.getIPtpDBQ().getAllQMessageIds());
    m_demux = demux;
    m_trackingNumsToInform  = new HashMap();
    m_deleteStatus = new HashMap();
  }
  
  /**
   * @return The largest tracking number that's still in the DBQ, or
   * -1 if DBQ is empty.
   */
  public long getMaxTrackingNumber()
  {
    // The lock keeps isEmpty() and lastKey() atomic. Without it, another thread could empty the
    // map between the two calls and lastKey() would throw NoSuchElementException.
    synchronized (m_dbQMsgs)
    {
      if(m_dbQMsgs.isEmpty())
        return -1L;
      return ((Long)m_dbQMsgs.lastKey()).longValue();
    }
  }
  
  /**
   * @return The smallest tracking number that's still in the DBQ, or
   * -1 if DBQ is empty.
   */
  public long getMinTrackingNumber()
  {
    // The lock keeps isEmpty() and firstKey() atomic, as in getMaxTrackingNumber().
    synchronized (m_dbQMsgs)
    {
      if(m_dbQMsgs.isEmpty())
        return -1L;
      return ((Long)m_dbQMsgs.firstKey()).longValue();
    }
  }
  
  /**
   * Called when startup is complete.  This will
   * specify which tracking numbers are known upon startup and
   * which aren't.  After this is complete, any messages being
   * received by the standby broker will have a valid answer
   * as to whether it is still in the DBQ or not.
   */
  public void completeRecovery()
  {
    // The whole pass runs under the map lock, so no status() or add() call can slip in between
    // informing the waiters and setting m_recoveryComplete.
    synchronized (m_dbQMsgs)
    {
      if (checkDebugFlags(64))
      {
        int bt = m_backupTrackingNumsToInform != null ? m_backupTrackingNumsToInform.size() : 0;
        int st = m_syncTrackingNumsToInform != null ? m_syncTrackingNumsToInform.size() : 0;
        
        debug("CompleteRecovery: m_dbQMsgs= " + m_dbQMsgs.size() + "; m_trackingNumsToInform= " + m_trackingNumsToInform.size() +
            "; m_backupTrackingNumsToInform= " + bt + "; m_syncTrackingNumsToInform= " + st + "; m_deleteStatus= " + m_deleteStatus.size());
      }
      
      // now that startup is complete, and we know what messages are still
      // in the DBQ, inform the waiters of those messages (status 0)
      Iterator savedIter = m_dbQMsgs.values().iterator();
      
      // This must run before the catch-all status-1 event below. Each present message removes its
      // waiter here with status 0, so only absent messages are left for the status-1 event.
      while(savedIter.hasNext())
      {
        Long value  = (Long)savedIter.next();
        informWaitingTrackingNums(value, (short) 0);
      }
      
      if (m_inSync)
      {
        // queue the update events collected while the sync was in process
        if (m_syncTrackingNumsToInform != null && !m_syncTrackingNumsToInform.isEmpty())
        {
          Iterator iter = m_syncTrackingNumsToInform.values().iterator();
          
          while(iter.hasNext())
          {
            LogEvent evt = (LogEvent)iter.next();
            // These events were held back during the sync for saved waiters whose status became
            // known. They are queued before the status-1 event for the remaining saved waiters.
            m_demux.getEventQueue().forceEnqueue(evt);
          }
        }
        
        // the remaining waiters from before the sync are no longer in the DBQ (status 1)
        if (m_backupTrackingNumsToInform != null && !m_backupTrackingNumsToInform.isEmpty())
        {
          // Saved waiters never resolved during the sync get status 1.
          informAllTrackingNums(m_backupTrackingNumsToInform, (short) 1);
        }
      }
      
      // the remaining waiters are no longer in the DBQ (status 1)
      if (!m_trackingNumsToInform.isEmpty())
        informAllTrackingNums(m_trackingNumsToInform, (short) 1);
      // From here on, status() answers 0 or 1 from the map and no longer records waiters.
      m_recoveryComplete = true;
      // Clears the now-informed waiter maps and m_deleteStatus and ends any sync. Both
      // saved-waiter maps become null.
      reset();
    }
  }
  
  /**
   * Resets all memory structures and sets in sync to false.
   */
  public void reset()
  {
    // Takes no lock itself. completeRecovery() calls it while holding the m_dbQMsgs lock.
    m_trackingNumsToInform.clear();
    m_deleteStatus.clear();
    m_syncTrackingNumsToInform = null;
    m_backupTrackingNumsToInform = null;
    m_inSync = false;
  }
  
  /**
   * Checks the status of the message to see if the message had
   * been consumed/deleted already.  The first call for a tracking
   * number records it, the second call removes it again.
   *
   * @param trackingNum The tracking number of the message whose
   * status is being checked
   *
   * @return true if the tracking number had been recorded by a
   * previous call, false otherwise
   */
  @Override
  public boolean deleteStatus(long trackingNum)
  {
    synchronized (m_dbQMsgs)
    {
      // This acts as a toggle per tracking number. With 5: the first call records 5 and returns
      // false, the second removes it and returns true, and a third records it again.
      boolean ret = false;
      
      Long value = new Long(trackingNum);
      
      // remove this value and see what comes back, if anything
      Object deletedOrNot = m_deleteStatus.remove(value);
      
      // if we got the value back, then the tracking number
      // was seen already
      if(deletedOrNot != null)
        ret = true;
      // if we haven't seen this tracking number, then record it
      else
        m_deleteStatus.put(value, value);
      
      checkDebug();
      
      return ret;
    }
  }
  
  /**
   * Checks the status of the given message.  If we aren't ready to
   * tell the status yet, and the inform flag is true, then we 
   * inform later on once we know whether the message is still
   * in the DBQ or not.
   * 
   * @param trackingNum The tracking number to check the status of.
   * 
   * @param inform flag indicating whether or not to be informed
   * later about this message if we aren't immediately ready to
   * know about the message's status.
   * 
   * @return 0 if the message is in the DBQ, 1 if it is not, 2 if
   * recovery is not complete yet.
   */
  @Override
  public short status(long trackingNum, boolean inform)
  {
    synchronized(m_dbQMsgs)
    {
      checkDebug();
      
      // Before recovery the DBQ contents are not confirmed, so the answer is 2 whether or not a
      // waiter is recorded.
      if (!m_recoveryComplete)
      {
        // we still dont know the status of the message yet
        if(inform)
        {
          // prepare to inform the client later if necessary
          Long trackingObj = new Long(trackingNum);
          // Repeated calls for the same number keep a single entry, so the waiter gets one event.
          m_trackingNumsToInform.put(trackingObj, trackingObj);
        }
        
        return 2;
      }
      else
      {
        Long tracking = new Long(trackingNum);
        
        // After recovery, presence in the map alone decides between 0 and 1.
        if (m_dbQMsgs.containsKey(tracking))
          return 0;
        return 1;
      }
    }
  }
  
  /**
   * Because of the fact that the standby could still be waiting on
   * a get msg back from the active, we may decide that the client
   * has gone away in the meantime and therefore the standby doesn't
   * need to worry about informing that client that the msg has been
   * consumed.
   * 
   * @param trackingNum The tracking number to check the status of.
   */
  @Override
  public void cancelInfo(long trackingNum)
  {
    synchronized (m_dbQMsgs)
    {
      Long trackingObj = new Long(trackingNum);
      
      m_trackingNumsToInform.remove(trackingObj);
      
      // only do this if we're in sync since it could potentially be NULL
      if (m_inSync)
      {
        // Dropping the saved waiter here means it gets neither its held sync event nor the
        // status-1 event in completeRecovery().
        m_backupTrackingNumsToInform.remove(trackingObj);
        m_syncTrackingNumsToInform.remove(trackingObj);
      }
      
      checkDebug();
    }
  }
  
  /**
   * Removes the key-value pair from the synchronizedSortedMap.
   *
   * @param trackingNum The tracking number to be deleted
   */
  @Override
  public void remove(long trackingNum)
  {
    synchronized(m_dbQMsgs)
    {
      Long trackingObj = new Long(trackingNum);
      m_dbQMsgs.remove(trackingObj);
      
      checkDebug();      
    }
  }
  
  /**
   * Removes the tracking number and informs any state event that
   * was waiting on this tracking number for an update on its
   * delete status.  This call will be received from the active
   * broker notifying us that this message has been deleted.
   * 
   * @param trackingNum The tracking number to be deleted
   */
  public void deleteReplicated(long trackingNum)
  {
    synchronized(m_dbQMsgs)
    {
      Long trackingObj = new Long(trackingNum);
      m_dbQMsgs.remove(trackingObj);
      
      // This goes through the deleteStatus() toggle. If 7 was recorded earlier, the call returns
      // true, clears 7, and its waiters get status 1. Otherwise it records 7 and nobody is
      // informed yet.
      if(deleteStatus(trackingNum))
        informWaitingTrackingNums(trackingObj, (short) 1);
      
      checkDebug();      
    }
  }
  
  /**
   * Removes multiple keys from the map from the beginning to 
   * end specified, both inclusive.
   *
   * @param from The beginning tracking number.
   * @param to The ending tracking number.
   *
   * @return The number of cached tracking numbers that were
   * successfully removed.
   */
  public int removeBatch(long from, long to)
  {
    int ct = 0;
    
    synchronized (m_dbQMsgs)
    {
      // subMap's upper bound is exclusive, so to + 1 makes `to` inclusive. from=10, to=12 removes
      // keys 10, 11 and 12.
      SortedMap subMap = m_dbQMsgs.subMap(new Long(from), new Long(to + 1));
      Iterator iter = subMap.values().iterator();
      
      while(iter.hasNext())
      {
        iter.next();
        // Removing through the view's iterator writes through to m_dbQMsgs and avoids
        // ConcurrentModificationException while iterating.
        iter.remove();
        ct++;
      }
      
      checkDebug();
    }
    
    return ct;
  }
  
  /**
   * Adds a new key value pair, and informs any necessary state
   * events for the tracking number.
   * 
   * @param trackingNum The tracking number to be added
   */
  public void add(long trackingNum)
  {
    synchronized(m_dbQMsgs)
    {
      Long tracking = new Long(trackingNum);
      // The same Long is stored as key and value, matching how completeRecovery() reads the
      // values.
      m_dbQMsgs.put(tracking, tracking);
      
      // informing the waiting tracking numbers of this new message
      informWaitingTrackingNums(tracking, (short) 0);
      
      checkDebug();
    }
  }
  
  /**
   * Size of the structure.
   */
  @Override
  public int size()
  {
    // A synchronizedSortedMap locks size() internally, so no explicit block is needed for a single
    // call.
    return m_dbQMsgs.size();
  }
  
  /**
   * Called prior to a sync with the active broker.  Saves the current
   * waiters and starts with fresh structures.
   */
  public void syncBegin()
  {
    synchronized (m_dbQMsgs)
    {
      if (checkDebugFlags(64))
      {
        int bt = m_backupTrackingNumsToInform != null ? m_backupTrackingNumsToInform.size() : 0;
        int st = m_syncTrackingNumsToInform != null ? m_syncTrackingNumsToInform.size() : 0;
        
        debug("SyncBegin (beforeReset): m_dbQMsgs= " + m_dbQMsgs.size() + "; m_trackingNumsToInform= " + m_trackingNumsToInform.size() +
            "; m_backupTrackingNumsToInform= " + bt + "; m_syncTrackingNumsToInform= " + st + "; m_deleteStatus= " + m_deleteStatus.size());
      }
      
      // While m_inSync is true, both saved-waiter maps are non-null. They are set together here
      // and nulled together in syncEnd() and reset().
      m_inSync = true;
      
      // The existing waiter map object itself moves to the backup; new waiters during the sync go
      // into a fresh map.
      m_backupTrackingNumsToInform = m_trackingNumsToInform;
      // Any half-recorded deleteStatus() pairs from before the sync are dropped.
      m_deleteStatus = new HashMap();
      m_trackingNumsToInform = new HashMap();
      // Collects events for saved waiters resolved during the sync. Only completeRecovery() queues
      // them.
      m_syncTrackingNumsToInform = new HashMap();
      
      if (checkDebugFlags(64))
      {
        int bt = m_backupTrackingNumsToInform != null ? m_backupTrackingNumsToInform.size() : 0;
        int st = m_syncTrackingNumsToInform != null ? m_syncTrackingNumsToInform.size() : 0;
        
        debug("SyncBegin (afterReset): m_dbQMsgs= " + m_dbQMsgs.size() + "; m_trackingNumsToInform= " + m_trackingNumsToInform.size() +
            "; m_backupTrackingNumsToInform= " + bt + "; m_syncTrackingNumsToInform= " + st + "; m_deleteStatus= " + m_deleteStatus.size());
      }
    }
  }
  
  /**
   * Called after a sync with the active broker.  Drops the
   * sync-only structures.
   */
  public void syncEnd()
  {
    synchronized (m_dbQMsgs)
    {
      // Calling this outside a sync does nothing.
      if (m_inSync)
      {
        if (checkDebugFlags(64))
        {
          int bt = m_backupTrackingNumsToInform != null ? m_backupTrackingNumsToInform.size() : 0;
          int st = m_syncTrackingNumsToInform != null ? m_syncTrackingNumsToInform.size() : 0;
          
          debug("SyncEnd (beforeReset): m_dbQMsgs= " + m_dbQMsgs.size() + "; m_trackingNumsToInform= " + m_trackingNumsToInform.size() +
              "; m_backupTrackingNumsToInform= " + bt + "; m_syncTrackingNumsToInform= " + st + "; m_deleteStatus= " + m_deleteStatus.size());
        }
        
        m_inSync = false;
        // Held sync events and unresolved saved waiters are discarded here without being queued.
        m_syncTrackingNumsToInform = null;
        m_backupTrackingNumsToInform = null;
        
        if (checkDebugFlags(64))
        {
          int bt = m_backupTrackingNumsToInform != null ? m_backupTrackingNumsToInform.size() : 0;
          int st = m_syncTrackingNumsToInform != null ? m_syncTrackingNumsToInform.size() : 0;
          
          debug("SyncEnd (afterReset): m_dbQMsgs= " + m_dbQMsgs.size() + "; m_trackingNumsToInform= " + m_trackingNumsToInform.size() +
              "; m_backupTrackingNumsToInform= " + bt + "; m_syncTrackingNumsToInform= " + st + "; m_deleteStatus= " + m_deleteStatus.size());
        }
      }
    }
  }
  
  /**
   * Checks to see if someone is waiting for the given tracking
   * number.  If so, then we queue up an event to inform them of
   * the status (during a sync, the event for a saved waiter is
   * kept until recovery completes).
   * 
   * @param tracking The tracking number to check for informing
   * 
   * @param status The status of the tracking number (0 still in
   * the DBQ, 1 deleted).
   */
  private void informWaitingTrackingNums(Long tracking, short status)
  {
    synchronized (m_dbQMsgs)
    {
      // This is only a shortcut. remove() on an empty map would find nothing anyway.
      if (!m_trackingNumsToInform.isEmpty())
      {
        // check to see if there is a value for this key
        Object hasTracker = m_trackingNumsToInform.remove(tracking);

        if (hasTracker != null)
        {
          DBQMsgUpdateEvt evt = new DBQMsgUpdateEvt(tracking, status);
          m_demux.getEventQueue().forceEnqueue(evt); 
        }
      }
      
      // m_inSync guarantees both saved-waiter maps are non-null here.
      if (m_inSync && !m_backupTrackingNumsToInform.isEmpty())
      {
        // check to see if there is a value for this key
        Object hasTracker = m_backupTrackingNumsToInform.remove(tracking);
        
        if (hasTracker != null)
        {
          DBQMsgUpdateEvt evt = new DBQMsgUpdateEvt(tracking, status);
          // The event is held, not queued. completeRecovery() queues it, syncEnd() discards it,
          // and cancelInfo() can drop it.
          m_syncTrackingNumsToInform.put(tracking, evt);
        }
      }
    }
  }
  
  /**
   * Informs all tracking numbers in the hash with a single event.
   * 
   * @param trackingNums The map of all tracking numbers to be
   * informed to the client.
   * @param status The status of the tracking number so we know what
   * to put in the state event update.
   */
  private void informAllTrackingNums(HashMap trackingNums, short status)
  {
    synchronized (m_dbQMsgs)
    {
      // quick way to inform so we don't have to iterate
      DBQMsgUpdateEvt evt = new DBQMsgUpdateEvt((HashMap)trackingNums.clone(), status);
      m_demux.getEventQueue().forceEnqueue(evt);
    }
  }

  /* (non-Javadoc)
   * @see progress.message.broker.IDBQMsgs#getAllIds()
   */
  @Override
  public Iterator getAllIds()
  {
    // The iterator is returned without holding the lock. Callers must lock m_dbQMsgs while
    // iterating, as the class notes require.
    return m_dbQMsgs.keySet().iterator();
  }
  
  /**
   * Used only for debug purposes to ensure the structures are being
   * cleaned up properly.  Will log the sizes every ten thousand
   * calls.
   */
  private void checkDebug()
  {
    if(checkDebugFlags(64))
    {
      // The counter advances only while debug flag 64 is set. It logs at 10000 calls and then
      // starts again from 0.
      m_numCalls++;
      
      if(m_numCalls % 10000 == 0)
      {
        int bt = m_backupTrackingNumsToInform != null ? m_backupTrackingNumsToInform.size() : 0;
        int st = m_syncTrackingNumsToInform != null ? m_syncTrackingNumsToInform.size() : 0;
        
        debug("10000 calls: m_dbQMsgs= " + m_dbQMsgs.size() + "; m_trackingNumsToInform= " + m_trackingNumsToInform.size() +
            "; m_backupTrackingNumsToInform= " + bt + "; m_syncTrackingNumsToInform= " + st + "; m_deleteStatus= " +  m_deleteStatus.size());
        m_numCalls = 0;
      }
    }
  }
  
  /**
   * Releases the resources since this structure is not used
   * past this point.
   */
  @Override
  public void resetDbQMsgs()
  {
    // After this m_dbQMsgs is null, so no other method of this object may be called.
    m_dbQMsgs.clear();
    m_dbQMsgs = null;
  }
}
