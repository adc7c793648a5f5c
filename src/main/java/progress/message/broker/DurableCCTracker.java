/*
 * Keeps a running message count and byte size for one durable client context, split into a
 * non-restorable pair (received messages) and a restorable pair (saved, proxy-saved, recovered or
 * query-counted messages). Saving a message moves it from the first pair to the second, and
 * deletes take from the second. While a query is pending, the getters report -1, updateQueryMsgs
 * adds the query's totals, and per-message events whose tracking number falls inside the query's
 * id window are ignored. Once frozen, the save, delete and query-update methods throw
 * ECounterFrozenException. The tracker also holds the context's durable browsers and a
 * trim-in-progress flag guarded by its own monitor.
 */
package progress.message.broker;

import java.util.Collection;
import java.util.Hashtable;

import progress.message.broker.durable.DurableBrowser;
import progress.message.broker.durable.DurableTrimOp;
import progress.message.broker.durable.ECounterFrozenException;
import progress.message.broker.durable.EDurableOperationException;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

public class DurableCCTracker extends DebugObject implements ICCSizeTracker
{
    private IClientContext m_cc;
    // Indicates that we are in the middle of doing a query to update our
    // size/count
    private boolean m_queryPending;
    /**
     * Each pair is adjusted only through the synchronized increment and decrement helpers; the
     * public totals add restorable and non-restorable values together.
     */
    private long m_messageRestorableCount;
    private long m_messageRestorableSize;
    private long m_messageNonRestorableCount;
    private long m_messageNonRestorableSize;
    // Stores the maximum message we actually got out of the query.  Used to
    // process any messages that arrived while the query was taking place
    private long m_maxQueriedMessageId = -1;
    // Stores the maximum available message id at the start of query
    private long m_maxMessageId = -1;
    // Is this CC just being recovered from the logs?
    private boolean m_isRecovered = false;
    // Durable browsers - 
    // key is the browser tracking number, and value is
    // the actual DurableBrowser.
    private Hashtable m_browsers = new Hashtable();
    // True once the counters may no longer be updated.
    private boolean m_isFrozen = false;
    /**
     * Read and written only inside m_trimSyncObj's monitor rather than this object's lock; threads
     * waiting for a trim to end wait on that object.
     */
    private boolean m_trimInProgress = false;
    private Object m_trimSyncObj = new Object();

    DurableCCTracker(IClientContext dcc) {
	super(DebugState.GLOBAL_DEBUG_ON ? 
		("DurableCCTracker " + dcc) :
		null);
	m_cc = dcc;
	m_queryPending = false;
	m_messageRestorableCount = 0;
	m_messageNonRestorableCount = 0;
	m_messageRestorableSize = 0;
	m_messageNonRestorableSize = 0;
    }

    public IClientContext getCC() { return m_cc; }

    /**
     * Freezing cannot be undone here; after it, messageSaved, messageProxySaved, messageDeleted,
     * messagesDeleted and updateQueryMsgs all throw, while messageAdded, messageRemoved, recover
     * and reset still change the counters.
     */
    public synchronized void freeze() {
	m_isFrozen = true;
	// Re-applies the current trim flag with no operation: if no trim is running this just wakes
	// waiters, and if one is running it blocks until that trim ends, the broker exits or the
	// thread is interrupted.
	setSubscriptionTrimInProgress(m_trimInProgress, null);
    }

    private synchronized void incrementNonRestorable(long count,
	long size)
    {
	m_messageNonRestorableCount += count;
	m_messageNonRestorableSize += size;
    }

    /**
     * The guard checks only for an exact zero, so a count of 1 decremented by 3 becomes -2;
     * getMessageCount and getMessageSize clamp such negative totals to 0.
     */
    private synchronized void decrementNonRestorable(long count, long size)
    {
        if (m_messageNonRestorableCount == 0)
        {
            if (DEBUG) debug(
                "Warning, nonrestorable count is already zero and " +
                "will not be decremented into negative.");
        }
        else
        {
	    m_messageNonRestorableCount -= count;
	    m_messageNonRestorableSize -= size;
        }
        
        // A zero count with a leftover size is forced back to a zero size, so sizes cannot drift
        // while no messages are counted.
        if ((m_messageNonRestorableCount == 0) &&
            (m_messageNonRestorableSize != 0))
        {
            if (DEBUG) debug("Warning, nonrestorable count is zero but size " +
                "is " + m_messageNonRestorableSize + ", setting size to " +
                "zero");
            m_messageNonRestorableSize = 0;
        }
    }

    private synchronized void incrementRestorable(long count, long size)
    {
        m_messageRestorableCount += count;
        m_messageRestorableSize += size;
    }
    
    private synchronized void decrementRestorable(long count, long size) 
    {
       if (m_messageRestorableCount == 0)
        {
            if (DEBUG) debug(
                "Warning, restorable count is already zero and " +
                "will not be decremented into negative.");
        }
        else
        {
            m_messageRestorableCount -= count;
            m_messageRestorableSize -= size;
        }
        
        if ((m_messageRestorableCount == 0) &&
            (m_messageRestorableSize != 0))
        {
            if (DEBUG) debug("Warning, restorable count is zero but size " +
                "is " + m_messageRestorableSize + ", setting size to " +
                "zero");
            m_messageRestorableSize = 0;
        }
    }

    // Called when a message has been received
    public synchronized void messageAdded(int count, int size)
    {
        incrementNonRestorable(count, size);

        if (DEBUG) debug("Message received, Count:" +
            (m_messageRestorableCount + m_messageNonRestorableCount) +
            ", Size:" + (m_messageRestorableSize + 
                m_messageNonRestorableSize));
    }
    
    public synchronized void messageRemoved(int count, int size) 
    {
        decrementNonRestorable(count, size);
        
        if (DEBUG) debug("Message delivered, Count:" +
            (m_messageRestorableCount + m_messageNonRestorableCount) +
            ", Size:" + (m_messageRestorableSize + m_messageNonRestorableSize));
    }

    // Called when a message has been saved
    public synchronized void messageSaved(int oldSize, int newSize, long trackingNum)
    	throws ECounterFrozenException 
    {
    	if (m_isFrozen) {
    		throw new ECounterFrozenException();
    	}

    // Skips messages inside the query window: with m_maxQueriedMessageId 100 and m_maxMessageId
    // 150, tracking number 120 is ignored while 90 and 160 are counted normally.
    if (m_queryPending &&
      trackingNum > m_maxQueriedMessageId &&
      trackingNum <= m_maxMessageId)
    {
      if (DEBUG) debug("Not accounting for TrkNum: " + trackingNum +
        " with size: " + newSize);
      return;
    }
        // Moves one message between the pairs and lets its size change: saving a 100-byte message
        // as 120 bytes lowers the non-restorable size by 100 and raises the restorable size by
        // 120.
        decrementNonRestorable(1, oldSize);
        incrementRestorable(1, newSize);
		if (checkDebugFlags(64) &&
	   		(m_messageNonRestorableCount < 0)) {
	   		debug("messageSaved; m_messageNonRestorableCount= " + m_messageNonRestorableCount +
                    " m_messageRestorableCount= " + m_messageRestorableCount); 
		}
    }

    public synchronized void messageProxySaved(int size, long trackingNum)
	    throws ECounterFrozenException {
	if (m_isFrozen) {
	    throw new ECounterFrozenException();
	}

      if (m_queryPending &&
        trackingNum > m_maxQueriedMessageId &&
        trackingNum <= m_maxMessageId)
      {
        if (DEBUG) debug("Not accounting for TrkNum: " + trackingNum +
          " with size: " + size);
        return;
      }

	// Unlike messageSaved, this adds to the restorable pair only and leaves the non-restorable
	// pair untouched.
	incrementRestorable(1, size);
    }

    // Called when a message has been deleted from a Store
    public synchronized void messageDeleted (int size, long trackingNum)
	    throws ECounterFrozenException {
	if (m_isFrozen) {
	    throw new ECounterFrozenException();
	}

      if (m_queryPending &&
        trackingNum > m_maxQueriedMessageId &&
        trackingNum <= m_maxMessageId)
      {
        if (DEBUG) debug("Not accounting for TrkNum: " + trackingNum +
          " with size: " + size);
        return;
      }

	// Removes exactly one message and its size from the restorable pair, subject to the same
	// zero-count guard.
	decrementRestorable(1, size);

	if (DEBUG) debug("Message deleted, Count:" +
	    (m_messageRestorableCount + m_messageNonRestorableCount) +
	    ", Size:" + (m_messageRestorableSize + 
		    m_messageNonRestorableSize) + 
		    ", TrkNum: " + trackingNum);
    }

    // called when a set of messages has been deleted from the store
    public synchronized void messagesDeleted (int count, int size) 
	    throws ECounterFrozenException {
	if (m_isFrozen) {
	    throw new ECounterFrozenException();
	}

	// If we are in a query state, then our tracked information is
	// no longer valid nor should be used, and we should not 
	// maintain it.
	if (m_queryPending)
	    return;

	decrementRestorable(count, size);

	if (DEBUG) debug("Messages deleted, Count:" +
	    (m_messageRestorableCount + m_messageNonRestorableCount) +
	    ", Size:" + (m_messageRestorableSize + 
		    m_messageNonRestorableSize));
    }

    // Method that updates the size/count after a query
    public synchronized void updateQueryMsgs(long size, 
					     long count,
					     long maxQueriedMessageId)
	    throws ECounterFrozenException 
    {
    	if (m_isFrozen) {
    		throw new ECounterFrozenException();
    	}

        if (!m_queryPending)
        {
        	// Should *never* happen, so it's worth an assert.
            throw new EAssertFailure(
	    "Attempt to update query count/size while not in query state! "
	    + m_cc + " size= " + size + " count= " + count);
        }

        // The query's totals are added to the restorable values already present rather than
        // replacing them.
        incrementRestorable(count, size);
        // Setting the highest queried id narrows the skip window to ids above it and up to
        // m_maxMessageId.
        m_maxQueriedMessageId = maxQueriedMessageId;
        if (DEBUG) debug("Message query update, Count:" +
                         m_messageRestorableCount + ", Size:" +
                         m_messageRestorableSize + ", Max queried message id: " +
                         (m_maxQueriedMessageId) + ", Max message id: " +
			 (m_maxMessageId));
    }

    /**
     * Only the window's upper bound is set here; m_maxQueriedMessageId keeps its previous value
     * until updateQueryMsgs replaces it.
     */
    public synchronized void setQueryPending(boolean value,
        long maxMessageId)
    {
        m_queryPending = value;
        m_maxMessageId = maxMessageId;
    }

    public synchronized boolean isQueryPending()
    {
        return m_queryPending;
    }
    
    public synchronized long getMessageCount()
    {
        // -1 marks the count as unknown while a query is filling the counters.
        if (m_queryPending)
            return -1;

        long result = m_messageRestorableCount + m_messageNonRestorableCount;
        
        // Negative totals, possible after uneven decrements, are reported as 0 instead.
        if (result < 0)
        {
            if (DEBUG) debug("getMessageCount(): Count is negative: " +
			     result);
            return 0;
        }
        
        return result;
    }

    public synchronized long[] getMessageCountAndSize()
    {
        // Both values are read under one hold of this lock, so the pair is consistent; the nested
        // synchronized calls re-enter the same monitor.
        return new long[] { getMessageCount(), getMessageSize() };
    }

    public synchronized long getRestorableMessageCount() 
    {
        // The restorable getters report -1 during a query but, unlike the totals, are not clamped
        // at zero.
        return getSize(m_messageRestorableCount);
    }

    public synchronized long getRestorableMessageSize() 
    {
        return getSize(m_messageRestorableSize);
    }

    /**
     * Returns the value, or -1 while a query is pending. Called only from synchronized getters,
     * which supply the lock.
     */
    private long getSize(long value)
    {
        if (m_queryPending)
            return -1;
        
        return value;
    }

    public synchronized long getMessageSize() 
    {
        if (m_queryPending)
            return -1;

        long result = m_messageRestorableSize + m_messageNonRestorableSize;
        
        if (result < 0)
        {
            if (DEBUG) debug("Size is negative: " + result);
            return 0;
        }

        return result;
    }

    public synchronized void reset()
    {
	if (checkDebugFlags(64)) {
	    debug("reset; oldValues are: m_messageNonRestorableCount= " + m_messageNonRestorableCount +
                    " m_messageRestorableCount= " + m_messageRestorableCount); 
	}

		// Clears all four counters but leaves the query state, the frozen flag and the browsers as
		// they are.
		m_messageRestorableCount = 0;
		m_messageRestorableSize = 0;
		m_messageNonRestorableCount = 0;
		m_messageNonRestorableSize = 0;
		setSubscriptionTrimInProgress(m_trimInProgress, null);
    }

    public void reset(long maxIdToSkip)
    {
	// Only logs the current counts when debug flag 64 is set; no field is changed.
	if (checkDebugFlags(64)) {
	    debug("reset w. id; oldValues are: m_messageNonRestorableCount= " + m_messageNonRestorableCount +
                    " m_messageRestorableCount= " + m_messageRestorableCount); 
	}
    }

    public synchronized void recover(long count, long size)
    {
        // Recovered totals are added to the restorable pair, and the context is then reported as
        // recovered.
        incrementRestorable(count, size);
        m_isRecovered = true;
    }

    public boolean isRecovered()
    {
        return m_isRecovered;
    }

    public void createBrowser(String tracking, long clientId, boolean isLocal) throws EDurableOperationException {
    	// The client context is locked through the registrar for the whole check-and-insert and
    	// released in the finally block, even when the disconnected check throws.
    	IClientContext cc = AgentRegistrar.getAgentRegistrar().lockContext(m_cc.getId());
    	try {
		    // If group, use group id as id for browser.
		    long cid = clientId;
		    // A group subscription's browser is keyed by the group context's id instead of the
		    // caller's client id.
		    if (m_cc.isGroupSubscription()) {
		    	cid = m_cc.getId();
		    }
		    // The browser can only be created while the context is disconnected; otherwise error
		    // code 2 is raised.
		    if (!cc.isDisconnected() ) {
			    // Must be disconnected before creating browser
			    throw new EDurableOperationException(2);
		    }
		    // A browser already stored under the same tracking key is replaced.
		    m_browsers.put(tracking, new DurableBrowser(cid, tracking, isLocal));
    	} finally {
    		cc.unlock();
    	}
    }
	
    public void setBrowseInactivityTimeout(String tracking, int timeout) throws EDurableOperationException {
	    DurableBrowser browser = retrieveDurableBrowser(tracking);
	    browser.setInactivityTimeout(timeout);
    }
	
    /**
     * Error code 5 reports an unknown tracking key, the same code retrieveDurableBrowser uses.
     */
    public void destroyBrowser(String tracking) throws EDurableOperationException {
        // Get browser
        if (m_browsers.remove(tracking) == null) {
		    throw new EDurableOperationException(5);
        }
    }
	
    public Collection browse(String tracking, int maxMessages) throws EDurableOperationException, InterruptedException
    {
			    // Get browser
			    DurableBrowser browser = retrieveDurableBrowser(tracking);
			    // Get messages
			    return browser.browse(maxMessages);
    }
	    	
	private DurableBrowser retrieveDurableBrowser(String tracking) throws EDurableOperationException {
	    // Get browser
	    DurableBrowser browser = (DurableBrowser) m_browsers.get(tracking);
	    if (browser == null) {
		    throw new EDurableOperationException(5);
	    }
	    return browser;
	}

	private boolean isDebug() {
	    return DEBUG;
	}
	
	/**
	 * Returns the flag as it stands after the call: true once a start is requested, false once an
	 * end is requested.
	 */
	public boolean setSubscriptionTrimInProgress(boolean value, DurableTrimOp op) {
		synchronized(m_trimSyncObj) {
			if (value) {
				// A start request first waits for any running trim to end; only if it has ended is
				// the flag set and the op told that its trim began, otherwise the flag stays set
				// by the earlier trim.
				if (!isSubscriptionTrimInProgress(true)) {
					m_trimInProgress = true;
					if (op != null) {
						op.sendTrimInvocationInitiated();
					}
				}
			} else {
				m_trimInProgress = false;
				if (op != null) {
					op.sendTrimInvocationCompleted();
				}
			}

			// Wakes every thread waiting in isSubscriptionTrimInProgress so it rechecks the flag.
			m_trimSyncObj.notifyAll();
			return m_trimInProgress;
		}
	}
		
	/**
	 * With wait false this just reports the flag; with wait true it blocks until the flag clears.
	 */
	public boolean isSubscriptionTrimInProgress(boolean wait) {
		synchronized(m_trimSyncObj) {
			if (m_trimInProgress == false) {
				return false;
			}
			// Waits in one-second slices so the loop rechecks Broker.exiting; exit or an interrupt
			// ends the wait with the flag possibly still true.
			while(wait && m_trimInProgress && !Broker.exiting) {
				try { m_trimSyncObj.wait(1000); } catch (InterruptedException e) { break; }
			}
			return m_trimInProgress;
		}
	}	
}
