/*
 * Collects messages that are waiting to be routed to other brokers, alongside a set of named
 * pending queues, one per remote broker. Messages from enqueue or put sit in one RoutingQueue;
 * dispatch takes one at a time and hands it to the remote broker helper for routing. Pending
 * queues are created on demand, kept in a Vector and a Hashtable guarded by one mutex, and each is
 * bound to the IRemoteBroker it serves. Management browsers map a client id to a pending queue
 * name, cache what each browse returned so deletes can find it, and are closed by a periodic
 * expirer once idle. Where locks nest, the routing queue (the dequeue lock) is taken before the
 * notify target and the pending queue mutex. Counts, sizes and ages add up the routing queue and
 * every pending queue.
 */
package progress.message.broker;

import com.bradetec.mf.common.MFException;
import com.bradetec.mq.common.runtime.IBrowseToken;
import com.bradetec.mq.common.runtime.IMessageHeaderToken;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpRemoteBroker;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EGeneralException;
import progress.message.client.ESecurityGeneralException;
import progress.message.gr.RemoteBrokerHelper;
import progress.message.gr.RouteForwarder;
import progress.message.gr.RouterManager;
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
 * Local receivers are not served: getReceiverCount returns 0, dequeue returns null and get accepts
 * only one request type. Messages leave the routing queue only through dispatch, and pending queue
 * messages leave through dequeuePending or browsing.
 */
public class AgentRoutingQueue extends BaseAgentQueue implements IAgentQueue, ISavableAgentQueue {
    
    /**
     * Set once in initInstance; the address derived from it is "$Q." plus this name, so a queue
     * named "SampleQ" has the address "$Q.SampleQ".
     */
    private String m_name;
    private String m_address;
    
    /**
     * Supplies client contexts, the admin session, the flow control manager, the router manager
     * and the queue processor used throughout this class.
     */
    AgentRegistrar m_reg;

    /**
     * One shared Label, passed to every send made in deliver.
     */
    private Label m_emptyLabel;

    /**
     * Holds the routed messages and is also the dequeue lock and the monitor that enqueue, put and
     * deliver notify after adding a message.
     */
    RoutingQueue m_queue;

    /**
     * setGlobal always writes false here, so isGlobal always returns false.
     */
    private boolean m_global = false;
    
    /**
     * Written by start and close; no method of this class reads it.
     */
    private int m_state = 0;
    
    private boolean m_clustered = false;
    private boolean m_readOnly = false;
    private boolean m_readExclusive = false;
    private boolean m_writeOnly = false;
    private boolean m_writeExclusive = false;
    
    /**
     * Set in initInstance only when the registrar has a router manager; otherwise these three stay
     * null and dispatch has no helper to route through.
     */
    RouterManager m_routerMgr = null;
    RouteForwarder m_routeForwarder = null;
    RemoteBrokerHelper m_rbHelper = null;
    
    //---------------------------------------------------
    // Pending Queue Data
    //---------------------------------------------------
    private Vector m_pendingQueues;
    /**
     * Holds the same queues as the Vector; getPendingQueue and removePendingQueue update both
     * together under the pending queue mutex, and loops iterate over clones of the Vector.
     */
    private Hashtable m_pendingQueuesByName;
    
    /**
     * Each entry is stored only while a pending queue of the same name exists and is removed
     * together with that queue.
     */
    private Hashtable m_remoteBrokersByPendingQueueName;
    
    /**
     * Guards the pending queue Vector, the name table and the remote broker table; it is a plain
     * Java monitor, so methods holding it can call getPendingQueue and the other helpers that take
     * it again.
     */
    private Object m_pendingQueueMutex;

    /**
     * number of non-delayable reservations
     */
    private int m_nonDelayableReceiverCount = 0;
    
    /**
     * Maps a browser's client id to the pending queue name it reads. Entries are added by
     * openBrowser and dropped by closeBrowser, removePendingQueue, or any lookup that finds the
     * named queue gone.
     */
    private Map<Long, String> m_pendingQueuesByBrowserId;

    
    /**
     * Contract:
     * 
     * @param rq Need not be synchronized.
     */
    public AgentRoutingQueue(String qName, RoutingQueue rq, AgentRegistrar reg ) {
        // if global debug is on, we use the passed name, otherwise we pass null which will
        // cause the superclass constructor to fetch its name from the caller!
        super( DebugState.GLOBAL_DEBUG_ON ? ("AgentRoutingQueue " + qName) : null);
        // The routing queue is stored before initInstance so that everything initInstance calls
        // already sees it.
        m_queue = rq;
        initInstance(qName, reg);
    }

    @Override
    public synchronized void clearExpiredMsgs() throws java.lang.InterruptedException {
		// Plain expiry checks do not look for remote subscription deletion.
		clearExpiredMsgs(false);
    }

    /**
     * The routing queue is checked first, then each pending queue while holding the routing queue
     * monitor, and the statistics are recomputed at the end.
     */
    public synchronized void clearExpiredMsgs(boolean checkRemoteSubscriptionDeletion) throws java.lang.InterruptedException {
		// Check all the messages enqueued for expiration...
		m_queue.checkForExpiredMsgs(checkRemoteSubscriptionDeletion);
		try {
			// Iterating a clone means pending queues added or removed by other threads cannot
			// disturb this loop.
			Enumeration enu = ((Vector) m_pendingQueues.clone()).elements();
			PendingQueue pq = null;
			while (enu.hasMoreElements()) {
				pq = (PendingQueue) enu.nextElement();

				// Note: this checks messages against queue max age and message TTL only
				synchronized (m_queue) {
					pq.checkForExpiredMsgs(checkRemoteSubscriptionDeletion);
				}
			}
		} catch (NoSuchElementException e) {
			// can happen, just disregard
		}
		// Expired messages change both depth and size, so both statistics are refreshed here.
		updateQueueStats();
    }

    @Override
    public void onOutstandingLocalClientGetRequests() {
        // Nothing to do, since this queue has no local receivers to serve.
        return;
    }

    @Override
    public void get(long cid, short type, int count, boolean isRemoteGetRequest) {
        // Only request type 3 is handled; every other type throws an EAssertFailure.
        if (type != 3) {
            throw new EAssertFailure("Receiving messages from the routing queue is not supported.");
        }
        
        PendingQueue pq = null;
        // The browser must have been opened with openBrowser so that its client id maps to a
        // pending queue name.
        String pendingQueueName = m_pendingQueuesByBrowserId.get(cid);
        if (pendingQueueName != null) {
            synchronized (m_pendingQueueMutex) {
                pq = (PendingQueue) m_pendingQueuesByName.get(pendingQueueName);
            }
        }

        // A mapped name whose queue no longer exists means the queue was removed while the browser
        // was open, so the stale mapping is dropped and nothing is sent.
        if (pq == null) {
            //this can only happen if the pending queuer is deleted while the browser is open
            m_pendingQueuesByBrowserId.remove(cid);
            return;
        }

        if ( checkDebugFlags( 16384 ) ) {
            debug( 	"BROWSE request from client '" + cid +
                        "' with message count '" + count + 
                        "' for pending queue '" + pendingQueueName + "'");
        }
        
        IMgram m = null;
        try {
            // Messages are delivered one by one until the count runs out or the queue has nothing
            // more for this browser. For example, a count of 5 against a queue holding 2 browsable
            // messages delivers 2 and leaves the count at 3.
            while (pq != null && count > 0 && (m = browsePendingQueue(pq, cid, false )) != null) {
                // Guaranteed messages are also marked reliable before they are sent to the
                // browsing client.
                if (m.isGuarenteed()) {
                    m.setReliable();
                }
                deliver(m, cid);
                count -= 1;
            }

            // A count above zero means the queue ran dry before the request was filled, so the
            // client is told its browse has reached the end.
            if (count > 0) {
                // need to send an end-of-browse notification
                IClientContext cc = null;
                cc = m_reg.getClient(cid);
                String uid = cc.getUid();
                String appid = cc.getAppid();
                Session sn = m_reg.getAdminSession();
                Message reply = new Message();
                // The reply subject is built from the client's uid and appid, so only that
                // client's end-of-browse subject receives it.
                reply.setSubject( QueueUtil.getQueueClientSubject(uid, appid, "endOfBrowse"));
                try {
                    // A failure to publish the end-of-browse notice is ignored.
                    sn.publish(reply, 0, false);
                }
                catch (EGeneralException e) {
                }                
            }
        }
        catch (EClientNotRegistered e) {
            // eat this, about to disconnect, just try to clean up...
            return;
        }
        catch (ESecurityGeneralException e) {
        }
        
    }

    /**
     * Management counterpart of get: instead of sending messages to a client it returns up to
     * count of them. It throws MFException when the token's client has no browser or when the
     * browser's pending queue is gone, and each call pushes the browser's idle deadline forward.
     */
    public ArrayList<IMgram> browse(IBrowseToken token, int count) throws MFException {
        ArrayList<IMgram> result = new ArrayList<IMgram>();
        
        long cid = RuntimeDataFactory.getBrowseTokenClientId( token );
        String pendingQueueName = m_pendingQueuesByBrowserId.get(cid);
        
        PendingQueue pq = null;
        if (pendingQueueName != null) {
            synchronized (m_pendingQueueMutex) {
                pq = (PendingQueue) m_pendingQueuesByName.get(pendingQueueName);
            }
            if (pq == null) {
                //this can only happen if the pending queuer is deleted while the browser is open
                m_pendingQueuesByBrowserId.remove(cid);
                throw new MFException("Pending queue \"" + pendingQueueName + "\" no longer exists.");
            }
            
            if ( checkDebugFlags( 16384 ) ) {
                debug( "BROWSE mgmt request from client with message count '" + count +
                        "' for pending queue '" + pendingQueueName + "'");
            }

            // Each browse counts as activity, so the expirer will not close a browser that is
            // still being used.
            updateBrowserIdleTimeout(cid, false);
            
            //changes to optimize the delete browser case
            //we now cache results of successful browses.
            //we make the assumption that tracking number and message id
            //are not the same!!!

            HashMap<String, QElement> results = m_browseResults.get(new Long(cid));
            // The cache is emptied before each batch, so deleteMessages can only find messages
            // returned by the most recent browse call of this browser.
            if (results != null) {
                results.clear();
            }
                
            IMgram m = null;
            // Passing true caches each returned message's queue element under its JMS message id.
            while (pq != null && count > 0 && (m = browsePendingQueue(pq, cid, true )) != null) {
                if (m.isGuarenteed()) {
                    m.setReliable();
                }
                result.add(m);
                count -= 1;
            }
            
            return result;
        }

        throw new MFException( "Invalid pending queue browser." );
    }
    
    // Map containing a map for each open browser.
    // Each holding the elements returned during "browse".  Key is "JMSMessageID"
    private Map<Long, HashMap<String, QElement>> m_browseResults =
            Collections.synchronizedMap(new HashMap<Long, HashMap<String, QElement>>());
    /**
     * Serializes pq.browse with the read of the element that browse leaves behind, so the element
     * cached belongs to the message just returned.
     */
    Object m_browseLock = new Object();
    /**
     * Returns the next message the pending queue yields for this browser, or null when there is
     * none; with cache set it also records the message's queue element for later deletion.
     */
    private IMgram browsePendingQueue(PendingQueue pq, long cid, boolean cache) {
        IMgram m = null;
        synchronized(m_browseLock) {
            //this call sets a field in the PQ I can access.  Ugly.
            m = pq.browse(cid);
            
            //cache the deliverable wrapper
            if (cache && (m != null)) {
                // The element must be read here, still inside the lock, before another browse call
                // overwrites the container.
                QElement qe = pq.m_theBrowseResultsContainer.m_elem;
                
                // Creates the per-browser map on the first cached result.
                HashMap<String, QElement> results = m_browseResults.get(new Long(cid));
                if (results == null) {
                    results = new HashMap<String, QElement>();
                    m_browseResults.put( new Long(cid), results );
                }
                
                // Keyed by the JMS message id, which is what deleteMessages receives in its header
                // tokens.
                results.put(Envelope.getMessageID(m), qe);
            }
        }
        return m;
    }
    
    /**
     * Resolves each token's browser to its pending queue. A message found in that browser's cache
     * is cleared directly through its cached element; other ids are collected and cleared together
     * at the end on the pending queue resolved last. Tokens whose browser is unknown or whose
     * queue is gone are skipped. Returns the number of messages cleared.
     */
    public int deleteMessages(ArrayList<IMessageHeaderToken> tokens) throws MFException, InterruptedException {
        int result = 0;
        ArrayList<String> messageIDs = null;
        
        PendingQueue pq = null;
        Iterator<IMessageHeaderToken> iter = tokens.iterator();
        while (iter.hasNext()) {
            IMessageHeaderToken ht = iter.next();
            
            // Check if this msg is already in cache
            String jmsMessageID = RuntimeDataFactory.getMHTJMSMessageID(ht);
            long clientId = RuntimeDataFactory.getMHTClientId(ht);
            String pendingQueueName = m_pendingQueuesByBrowserId.get(clientId);
            if (pendingQueueName != null) {
                synchronized (m_pendingQueueMutex) {
                    pq = (PendingQueue) m_pendingQueuesByName.get(pendingQueueName);
                }
                if (pq == null) {
                    // this can only happen if the pending queue is deleted
                    m_pendingQueuesByBrowserId.remove(clientId);
                    
                    if ( checkDebugFlags( 16384 ) ) {
                        debug( "Unable to delete pending queue message(s) - pending queue \"" + 
                                pendingQueueName + "\" no longer exists.");
                    }
                    // This token is skipped and the remaining tokens are still processed.
                    continue;
                }
                
                    HashMap<String, QElement> results = m_browseResults.get(new Long(clientId));
                    if (results != null) {
                        QElement qe = results.get(jmsMessageID);
                        if (qe != null) {
                            if ( checkDebugFlags( 16384 ) ) {
                                debug( "Deleting a browsed message FOUND in the cache, id = " + jmsMessageID );
                            }

                            // Clearing through the cached element avoids searching the pending
                            // queue by message id.
                            pq.clear((SavableQElement)qe);                            
                            result += 1;
                            continue;    
                        }
                    }

                if ( checkDebugFlags( 16384 ) ) {
                    debug( "Deleting a browsed message NOT in the cache, id = " + jmsMessageID );
                }
                // The list is created only when at least one id misses the cache.
                if (messageIDs == null) {
                    messageIDs = new ArrayList<String>();
                }
                messageIDs.add( jmsMessageID );
            }
            else {
                if ( checkDebugFlags( 16384 ) ) {
                    debug( "Unable to delete pending a queue message - pending queue no found.");
                }
            }
        }
        
        // Ids not found in any cache are cleared in one call, and the count that clear returns is
        // added to the result.
        if (messageIDs != null) {
            if (pq == null) {
                throw new NullPointerException("PendingQueue cannot be null.");
            }

            result += pq.clear(messageIDs);
        }

        return result;
    }

    @Override
    public String getQueueName() {
        return m_name;
    }

    @Override
    public String getQueueAddress() {
        return m_address;
    }
    
    /**
     * Builds one PQueueInfo snapshot per pending queue from a clone of the Vector, so queues added
     * or removed meanwhile do not affect the loop.
     */
    public Collection getPendingQueueData() {
        Vector pqd = (Vector)m_pendingQueues.clone();
        ArrayList result = new ArrayList(pqd.size());
        PendingQueue pq;
        
        Iterator iter = pqd.iterator();
        while (iter.hasNext()) {
            pq = (PendingQueue)iter.next();
            result.add(new PQueueInfo(pq.m_qName, pq.getCurrentEnqueuedCount(), 
                    pq.getCurrentTotalSize(), pq.getMinEnqueueTime()));
        }
        
        return result;
    }
    
    /**
     * Looks the name up in the Hashtable, whose own synchronization covers the single get; returns
     * null when no pending queue has that name.
     */
    public IQueueInfo getPendingQueueData(String pqname) {
        IQueueInfo qi = null;
        
        PendingQueue pq = (PendingQueue)m_pendingQueuesByName.get(pqname);
        if (pq != null) {
            qi = new PQueueInfo(pq.m_qName, pq.getCurrentEnqueuedCount(), pq.getCurrentTotalSize(), pq.getMinEnqueueTime());
        }
        return qi;
    }
    
    /**
     * A snapshot taken at construction. The oldest age is now minus the oldest enqueue time, so
     * 1000 ms ago gives 1000, and it stays 0 when the time is unknown.
     */
    private final class PQueueInfo implements IQueueInfo {
        
        private String m_name;
        private int m_totalEnqueued;
        private long m_totalSize;
        private long m_maxAge = 0;
        
        PQueueInfo(String name, int totalEnqueued, long totalSize, long minEnqTime) {
            m_totalEnqueued = totalEnqueued;
            m_totalSize = totalSize;
            m_name = name;
            if (minEnqTime > 0) {
                m_maxAge = System.currentTimeMillis() - minEnqTime;
            }
        }
        
        @Override
        public int getQueueType() {
            // Every snapshot reports itself as a pending queue.
            return QueueTypeConstants.PENDING_QUEUE;
        }

        @Override
        public int getTotalEnqueued() {
            return m_totalEnqueued;
        }

        @Override
        public long getTotalSize() {
            return m_totalSize;
        }

        @Override
        public String getQueueName() {
            return m_name;
        }

        /**
         * Pending queue snapshots always report false for global, clustered and read-exclusive.
         */
        @Override
        public boolean isGlobal() {
            return false;
        }

        @Override
        public boolean isClustered() {
            return false;
        }

        @Override
        public boolean isReadExclusive() {
            return false;
        }
        
        @Override
        public long getOldestMessageAge() {
            return m_maxAge;
        }
    }

    /**
     * Available space is the routing queue maximum minus the bytes held by the routing queue and
     * all pending queues. For example, a maximum of 10000 and 4000 bytes held leave 6000; with a
     * notify size of 2000, which is not above the maximum, 6000 meets the threshold and the flow
     * control manager is told. A configured notify size larger than the maximum is replaced by the
     * default notify size.
     */
    public void notifySpaceAvailable() {
		long max = getMaxQueueSizeInBytes();
		long available = max - getTotalEnqueuedSizeInBytes();
		long min_notifysize = (Config.FLOW_CONTROL_NOTIFY_SIZE <= max) ? Config.FLOW_CONTROL_NOTIFY_SIZE : Config.FLOW_CONTROL_DEFAULT_NOTIFY_SIZE;

		if (available > 0 && available >= min_notifysize) {
			m_reg.getFlowControlManager().onSpaceAvailable(m_address, available);
		}
	}
    
    /**
     * Gets the elements of the indexed list and passes them to the Enumeration version.
     */
    @Override
    public void restore(IndexedList unacked, boolean preserveRedelivery, boolean notifyMsgEnqueued) {
        // pass it someone else to deal with because there is variation on how to get the enumeration
        // across different types of objects
        restore(unacked.elements(), preserveRedelivery, notifyMsgEnqueued);
	}
    
    /**
     * Returns at once on an empty enumeration; otherwise copies the messages into an array and
     * re-enqueues them onto the routing queue from last to first, so elements A, B, C are
     * re-enqueued as C, B, A. The dispatcher is told about the new messages only when
     * notifyMsgEnqueued is set.
     */
    @Override
    public void restore(Enumeration enu, boolean preserveRedelivery, boolean notifyMsgEnqueued) {
        if (!enu.hasMoreElements()) {
            return;
        }
        
        // put the messages in a fixed array so we can iterate over them more efficiently
        Vector v = new Vector();
        
        while( enu.hasMoreElements() ) {
            v.addElement( enu.nextElement() );
        }
        
        Object[] msgs = new Object[ v.size() ];
        v.copyInto( msgs );
        
        if (msgs.length == 0) {
            return;
        }
                
        if (DEBUG) { debug("restoring " + msgs.length + " messages to queue " + getQueueName());}
        
        // All re-enqueues happen under one hold of the routing queue monitor, so no dispatch can
        // dequeue in the middle of the restore.
        synchronized (m_queue) {
            for (int i = msgs.length - 1; i >= 0; i--) {
                IMgram m = (IMgram) msgs[i];
                if (DEBUG) {
                    debug("restore: restoring mgram = " + m.getGuarenteedTrackingNum() +
                            " to queue " + getQueueName());
                }
                
                m_queue.reenqueue(m, preserveRedelivery);
            }
        }
        
        if (notifyMsgEnqueued) {
            m_dispatcher.routedMessageEnqueued();
        }
        
        updateQueueStats();
    }

    /**
     * Only the routing queue's reservation is released; pending queues keep their own accounting.
     */
    @Override
    public void unreserve(int size) {
        m_queue.unreserve(size);
    }
    
    /**
     * Returns the pending queue with this name, or with create set, builds one with the configured
     * pending maximum size and registers it in both the Vector and the name table. It returns null
     * only when the name is absent and create is false.
     */
    public PendingQueue getPendingQueue(String name, boolean create) {
        PendingQueue pq = null;
        
        synchronized (m_pendingQueueMutex) {
            pq = (PendingQueue) m_pendingQueuesByName.get(name);
            if (pq == null) {
                if (!create) {
                    return null;
                }

                // Create a new PendingQueue
                pq = (PendingQueue) QueueFactory.getQueueFactory().createQueue(QueueTypeConstants.PENDING_QUEUE, name, Config.PENDING_MAX_QUEUE_SIZE);
                m_pendingQueues.addElement(pq);
                m_pendingQueuesByName.put(name, pq);
            }
            
            return pq;
        }
    }
    
    /**
     * Returns null when no remote broker is bound to the name.
     */
    public IRemoteBroker getPendingRemoteBroker(String name) {
        synchronized(m_pendingQueueMutex) {
            return (IRemoteBroker)m_remoteBrokersByPendingQueueName.get(name);
        }
    }
    
    /**
     * Binding is refused silently when the pending queue does not exist yet, so callers create the
     * queue first.
     */
    public void setPendingRemoteBroker(String name, IRemoteBroker irb) {
        synchronized(m_pendingQueueMutex) {
            // They must not try to put an irb in until the pending queue is already there			
            if (getPendingQueue(name, false) == null) {
                return;
            }
            m_remoteBrokersByPendingQueueName.put(name, irb);
            // An HTTP remote broker is told that a pending queue now exists for it.
            configPendingQueueExistsCheckingIrb(irb);
        }
    }
    
    /**
     * Returns a live enumeration over the name table; the lock covers only creating it, so callers
     * that need a stable view, such as canProcessAnyPendingQueue, hold the mutex while iterating.
     */
    private Enumeration getPendingQueueNamesInternal() {
        synchronized(m_pendingQueueMutex) {
            return m_pendingQueuesByName.keys();
        }
    }
    
    /**
     * Returns a copy, so the caller may iterate without holding the mutex.
     */
    public ArrayList getPendingQueueNames() {
        synchronized(m_pendingQueueMutex) {
            return new ArrayList(m_pendingQueuesByName.keySet());
        }
    }
    
    //---------------------------------------------------------------
    // Pending Queue Configuration
    //---------------------------------------------------------------

    public void setPendingQueueDisconnected(String name) {
        synchronized(m_pendingQueueMutex) {
            PendingQueue pq = getPendingQueue(name, false);
            if (pq == null) {
                return;
            }
            pq.setSaveThresholdInKiloBytes(Config.DISCONNECTED_PENDING_SAVE_THRESHOLD);
            pq.setMaxQueueSizeInKiloBytes(Config.DISCONNECTED_PENDING_MAX_QUEUE_SIZE);
        }
    }

    /**
     * Switches an existing pending queue to the flow-controlled save threshold and maximum size;
     * does nothing when the name is unknown.
     */
    public void setPendingQueueFlowControlled(String name) {
        synchronized(m_pendingQueueMutex) {
            PendingQueue pq = getPendingQueue(name, false);
            if (pq == null) {
                return;
            }
            pq.setSaveThresholdInKiloBytes(Config.FLOW_CONTROLLED_PENDING_SAVE_THRESHOLD);
            pq.setMaxQueueSizeInKiloBytes(Config.FLOW_CONTROLLED_PENDING_MAX_QUEUE_SIZE);
        }
    }

    //---------------------------------------------------------------
    // Pending Queue Management
    //---------------------------------------------------------------
    /**
     * Checks to see if any of the pending queues can be sent.  Fills a vector with
     * the names of the pending queues that may be processed and returns true if there is any.
     * Remote brokers of pending queues that cannot be sent because they are disconnected
     * are added to needPrepareRetry.
     * @param queuesToProcess
     * @param needPrepareRetry
     * @param notifyLimiter
     * @return true if at least one pending queue may be processed
     */
    public boolean canProcessAnyPendingQueue(Vector queuesToProcess, Vector needPrepareRetry, PublishLimiterNotify notifyLimiter) throws InterruptedException {
        boolean okToProcess = false;
        
        synchronized (m_pendingQueueMutex) {
            // The whole scan runs under the pending queue mutex, so no queue can be added or
            // removed while names are read.
            Enumeration enu = getPendingQueueNamesInternal();
            while (enu.hasMoreElements()) {            
                String name = (String)enu.nextElement();
                IRemoteBroker irb = getPendingRemoteBroker(name);
                PendingQueue pq = getPendingQueue(name, false);
                
                // If this pq will be removed or it can be sent
                if (pq.getRemoveMessagesFlag() || irb.isOkToSend(notifyLimiter)) {
                    okToProcess = true;
                    queuesToProcess.addElement(name);
                    continue;
                }
                
                // Otherwise, see what we need to do with this rbh
                if (!irb.isConnected()) {
                    // Set the pq to use the disconnected config settings, and prepare for disconnected
                    setPendingQueueDisconnected(name);
                    needPrepareRetry.addElement(irb);
                } 
                else {
                    // Set the pq to use the flow controlled config settings and wait
                    // for the remote broker to become ready to receive again
                    setPendingQueueFlowControlled(name);
                }
            } //end while
        }
        
        return okToProcess;
    }
    
    /**
     * Same check without asking for blocked clients to be notified.
     */
    public boolean checkDeletePendingIfEmpty(String name, PublishLimiterNotify notifyLimiter) {
        return checkDeletePendingIfEmpty(name, notifyLimiter, false);
    }

    /**
     * Returns true when the named pending queue is absent or empty and false when it still holds
     * messages. An empty queue is removed when the routing queue is also empty and the remote
     * broker is ready to send, or otherwise when no client is blocked by flow control on that
     * name. Locks are taken in the order dequeue lock, notify target, pending queue mutex.
     */
    public boolean checkDeletePendingIfEmpty(String name, PublishLimiterNotify notifyLimiter,
            boolean notifyBlockedClients) {
		boolean notifyFCM = false;
        IRemoteBroker irb = getPendingRemoteBroker(name);
        boolean queueIsEmpty = false;
		// A caller asking for blocked clients to be notified gets the notification even if the
		// queue is neither removed nor empty.
		if (notifyBlockedClients) {
			notifyFCM = true;
		}

        synchronized (getDequeueLock()) {
            synchronized (notifyLimiter.getNotifyTarget()) {
                synchronized (m_pendingQueueMutex) {
                    PendingQueue pq = getPendingQueue(name, false);
                    if (pq == null) {
                        queueIsEmpty = true;
                    } 
                    else if (pq.isEmpty()) {
                        queueIsEmpty = true;
                        boolean okToSend;
                        // Messages still in the routing queue may yet go to this broker, so
                        // sending is not considered ready until that queue is empty.
                        if (isRoutingQueueEmpty()) {
                            okToSend = irb.isOkToSend(notifyLimiter);
                        } else {
                            okToSend = false;
                        }
                        if (okToSend) {
                            // The queue is removed and, because the broker can take messages
                            // again, flow control is told the node is available.
                            removePendingQueue(name);
							notifyFCM = true;
                        } else if ( !m_reg.getFlowControlManager().existBlockedClients( name ) ) {

                                // If this pq is being used in flow control don't
                                // delete it or send it since something will try
                                // to publish
                                removePendingQueue(name);
                        }
                    } 
                    else {
                        queueIsEmpty = false;
                    }
                }
            }
			// This runs after the pending mutex is released but while the dequeue lock is still
			// held. The name is notified even if its queue and remote broker are gone.
			if (notifyFCM) {
				// this must not be synchronized on pending queue, it will deadlock
				m_reg.getFlowControlManager().onRemoteNodeAvailable(name);
			}
        }
        return queueIsEmpty;
    }
    
    /**
     * Enqueues into an existing pending queue only and binds the remote broker to it. Returns
     * false only when the queue does not exist; a discardable message is not enqueued, yet the
     * method still returns true.
     */
    public boolean checkEnqueuePending(IRemoteBroker irb, IMgram m) {
        boolean enqueued = false;
        synchronized (m_pendingQueueMutex) {
            PendingQueue pq = getPendingQueue(irb.getPendingQueueName(), false);
            if (pq == null) {
                return false;
            }

            m_remoteBrokersByPendingQueueName.put(irb.getPendingQueueName(), irb);
            configPendingQueueExistsCheckingIrb(irb);
            if (!m.isDiscardable()) {
                pq.enqueue(m);
                enqueued = true;
            }
        }
        // Statistics are updated outside the mutex and only when a message was actually added.
        if (enqueued) {
            updateQueueStats();
            updateQueueRcvdStats(m);
        }
        return true;
    }

    /**
     * Accepts null and ignores brokers that are not HTTP.
     */
    private static void configPendingQueueExistsCheckingIrb(IRemoteBroker irb) {
        if (irb != null && irb.isHttp()) {
            HttpRemoteBroker hrb = (HttpRemoteBroker) irb;
            hrb.setPendingQueueExists(true);
        }
    }
    
    public void createEmptyPendingForIRB(IRemoteBroker irb) {
        String name = irb.getPendingQueueName();
        
        // Create an empty pending queue configured for the remote broker's
        // connection state and register the remote broker with it
        synchronized (m_pendingQueueMutex) {
            // The queue is created first, because both configuration calls and
            // setPendingRemoteBroker return without effect when it does not exist.
            getPendingQueue(name, true);
            if (!irb.isConnected()) {
                setPendingQueueDisconnected(name);
            }
            else {
                setPendingQueueFlowControlled(name);
            }
            setPendingRemoteBroker(name, irb);
        }
    }

    /**
     * Creates the pending queue if needed, rebinds the remote broker, then enqueues; the
     * statistics are updated after the mutex is released.
     */
    public void enqueuePending(IRemoteBroker irb, IMgram m) {
        String name = irb.getPendingQueueName();
        synchronized (m_pendingQueueMutex) {
            PendingQueue pq = getPendingQueue(name, true);
            setPendingRemoteBroker(name, irb);
            pq.enqueue(m);
        }

        updateQueueStats();
        updateQueueRcvdStats(m);
    }
    
    /**
     * Unlike enqueuePending, this does not update the received statistics, since the message is
     * being put back rather than received.
     */
    public void reenqueuePending(IRemoteBroker irb, IMgram mgram, boolean preserveRedelivered) {
        String name = irb.getPendingQueueName();
        synchronized (m_pendingQueueMutex) {
        	if ( checkDebugFlags( 64 ) ) {
        		debug("reenqueuePending creating PQ pq name: " + irb.getPendingQueueName() + " irb: " +  irb );
        	}
        	
            PendingQueue pq = getPendingQueue(name, true);
            setPendingRemoteBroker(name, irb);
            pq.reenqueue(mgram, preserveRedelivered);
        }
        updateQueueStats();
    }
    
    /**
     * Takes the dequeue lock before the pending queue mutex, the same order as
     * checkDeletePendingIfEmpty; returns null when the queue is absent or empty.
     */
    public IMgram dequeuePending(String name) {
        IMgram ret = null;
        synchronized (getDequeueLock()) {
            synchronized (m_pendingQueueMutex) {
                PendingQueue pq = getPendingQueue(name, false);
                if (pq == null) {
                    ret = null;
                }
                else {
                    ret = pq.dequeue();
                }
            }
        }
        
        if (ret != null) {
            // The time in queue is now minus the enqueue time, so a message enqueued 1000 ms ago
            // gives 1000; an unset time of 0 gives 0, which skips the time statistic.
            long enqTm = ret.getBrokerHandle().getPtpEnqueueTime();
            long tmInQueue = (enqTm > 0) ? (System.currentTimeMillis() - enqTm) : 0;
            updateQueueDelvStatsAndStatistic(ret, tmInQueue);
        } 
        updateQueueStats();
        return ret;
    }

    /**
     * Replaces the named pending queue with a new empty one under the same name and rebinds the
     * same remote broker, returning the old queue to the caller, or null when no queue had that
     * name. Because the swap happens under the mutex, callers that also take it never find the
     * name missing.
     */
    public PendingQueue swapPendingQueue(String name) {
        synchronized (m_pendingQueueMutex) {
            PendingQueue old = getPendingQueue(name, false);
            if (old == null) {
                return null;
            }

            IRemoteBroker irb = getPendingRemoteBroker(name);
            // Removing the old queue sets its remove flag and drops the browser mappings that
            // pointed at it.
            removePendingQueue(name);

			if ( checkDebugFlags( 64 ) ) {
				debug( "swapPendingQueue creating PQ pq name: " + irb.getPendingQueueName() + " irb: " +  irb );
			}
            getPendingQueue(name, true);
            setPendingRemoteBroker(name, irb);

            return old;
        }
    }

    /**
     * Removes the named queue from both collections, sets its remove flag under the queue's own
     * monitor, unbinds its remote broker (marking an HTTP broker as having no pending queue) and
     * drops every browser mapping that points at it. An unknown name is ignored.
     */
    public void removePendingQueue(String name) {
        IRemoteBroker irb = null;
        synchronized (m_pendingQueueMutex) {
            PendingQueue pq = (PendingQueue) m_pendingQueuesByName.remove(name);
            if (pq == null) {
                return;
            }
            m_pendingQueues.removeElement(pq);
            synchronized (pq) {
				pq.setRemoveFlag();
			}

            irb = (IRemoteBroker)m_remoteBrokersByPendingQueueName.remove(name);
            if (irb != null && irb.isHttp()) {
                HttpRemoteBroker hrb = (HttpRemoteBroker)irb;
                hrb.setPendingQueueExists(false);
            }

            // remove open browsers
            // this queue should be locked so nothing can be added
            if (pq.m_browsers != null && !pq.m_browsers.isEmpty()) {
                // Once these mappings are gone, later browse, get and delete calls from those
                // browsers find no pending queue name.
                Enumeration<Long> ids = pq.m_browsers.keys();
                while (ids.hasMoreElements()) {
                    m_pendingQueuesByBrowserId.remove(ids.nextElement());
                }                
            }
        }
    }
    
    /**
     * True only when the name begins with this node's routing node name followed by "$"; with a
     * node named "NodeA", "NodeA$x" is a neighbor pending queue and "NodeB$x" is not.
     */
    public static boolean isNeighborPendingQueue(String name) {
        if (!name.startsWith(Config.ROUTING_NODE_NAME + "$")) {
            return false;
        }
        return true;
    }

    /**
     * Nothing is acknowledged here.
     */
    @Override
    public void acknowledge(long tracking, long ackTracking) {
        return;
    }

    /**
     * A null or unknown name does nothing; otherwise the queue is cleared under the routing queue
     * monitor, the same lock clearExpiredMsgs and clear hold for pending queue work.
     */
    public void clearPendingQueue(String pendingQueueName) throws InterruptedException {
        PendingQueue pq = null;
        synchronized (m_pendingQueueMutex) {
            if (pendingQueueName != null) {
                pq = (PendingQueue) m_pendingQueuesByName.get(pendingQueueName);
            }
        }
        
        if (pq == null) {
            return;
        }
        synchronized (m_queue) {
            pq.clear();
        }
        updateQueueStats();
    }
    
    /**
     * Empties the routing queue, then each pending queue from a cloned list, then recomputes the
     * statistics.
     */
    @Override
    public void clear() throws InterruptedException {
        m_queue.clear();
        try {
			Enumeration enu = ((Vector) m_pendingQueues.clone()).elements();
			PendingQueue pq = null;
            while (enu.hasMoreElements()) {
                pq = (PendingQueue) enu.nextElement();
                synchronized (m_queue) {
                    pq.clear();
                }
            }
        } catch (NoSuchElementException e) {
            // can happen, just disregard
        }
        updateQueueStats();
    }
    
    /**
     * Runs under this object's monitor, as start does, so a start and a close cannot interleave.
     */
    @Override
    public synchronized void close() {
        // set the state
        m_state = 4;

        // close the dispatcher
        dispatchShutdown();
        m_state = 5;
    }

    /**
     * Drops the browse cache and idle timeouts first, so they are cleared even when the client has
     * no pending queue mapping. Returns false when no mapping exists; otherwise closes the browser
     * on the queue if it still exists and returns true. The expirer calls this for idle browsers.
     */
    @Override
    public final boolean closeBrowser(long clientId) {
        m_browseResults.remove(new Long(clientId));
        clearBrowserIdleTimeout(clientId);

        String pendingQueueName = m_pendingQueuesByBrowserId
        .remove( new Long(clientId) );
        
        if ( checkDebugFlags( 16384 ) ) {
            debug( "closeBrowser(cid=" + clientId + "): pending queue name = " + pendingQueueName );
        }
        
        // return false if no pending queue with the clientId is found
        if ( pendingQueueName == null ) {
            return false;
        }

        PendingQueue pq = null;
        synchronized (m_pendingQueueMutex) {
            pq = (PendingQueue)m_pendingQueuesByName.get(pendingQueueName);
        }

        if ( pq != null ) {
            pq.closeBrowser( clientId );
        }
        
        return true;
    }

    /**
     * Nothing to close, since no receivers are ever opened on this queue.
     */
    @Override
    public void closeReceiver(long clientId) {
    	// currently unsupported
    }

    @Override
    public IMgram dequeue(long clientId) throws java.lang.InterruptedException {
        // for now, return nothing
        return null;
    }

    @Override
    public IMgram dequeueByTrackingNum( long trackingNum ) {
        // for now, do nothing
        return null;
    }

    /**
     * Takes one message from the routing queue and routes it through the remote broker helper,
     * returning 1, or 0 when the queue is empty. The finally block refreshes the queue statistics
     * even when routing throws, while delivery statistics are only updated after routing returns.
     */
    @Override
    public int dispatch(long clientId, int count, boolean forRemoteBroker) throws InterruptedException {
        if ( DEBUG ) { debug( "in AgentRoutingQueue.dispatch()" ); }
        
        IMgram m = null;
        
        synchronized (m_queue) {
            m = m_queue.dequeue();
        }
        
        if ( DEBUG ) {
            if ( m != null ) { 
                debug( "in AgentRoutingQueue.dispatch(), mgram = " + 
                        m.getGuarenteedTrackingNum() ); 
            }
            else {
                debug( "in AgentRoutingQueue.dispatch(), mgram was null" );
            }
        }

        try {
            if (m == null) {
                return 0;
            }
            
            // The time in queue is measured before routing, so it does not include the time
            // routing takes.
            long enqTm = m.getBrokerHandle().getPtpEnqueueTime();
            long tmInQueue = (enqTm > 0) ? (System.currentTimeMillis() - enqTm) : 0;

            m_rbHelper.route(m);

            updateQueueDelvStatsAndStatistic(m, tmInQueue);
            return 1;
        }
        finally {
            updateQueueStats();
        }
    }
    
    /**
     * Delivery statistics are always updated, but the time-in-queue statistic only when a positive
     * time was measured.
     */
    private void updateQueueDelvStatsAndStatistic(IMgram m, long tmInQueue) {
        updateQueueDelvStats(m);
        if (tmInQueue > 0) {
            updateStatistic(m_timeInQueueStat, tmInQueue);
        }
    }

    /**
     * Accepts guaranteed messages only and throws EAssertFailure otherwise. After enqueuing,
     * threads waiting on the routing queue are woken and dispatching is started.
     */
    @Override
    public void enqueue(IMgram m) {
        long size = 0;
        
        if (!m.isGuarenteed()) {
            throw new EAssertFailure("Attemped to enqueue unguaranteed message");
        }
        
        synchronized (m_queue) {
            m_queue.enqueue(m);
            // The size is read only for the debug line below.
            if (DEBUG) { size = m_queue.getCurrentTotalSize(); }
            m_queue.notifyAll();
        }
        
        initiateDispatching();
        updateQueueRcvdStats(m);
        updateQueueStats();
        
        if (DEBUG) {
            debug( "Enqueued TKID:" + m.getGuarenteedTrackingNum() + ", PRI:" + m.getPriority() + ", Queue Size:" + size +
            	(m.isJMSPersistent() ? " PERSISTENT" : ""));
        }
        
    }

    /**
     * Reserves space in the routing queue even when it does not fit and returns whether it
     * overflowed. With a maximum of 1000, 900 bytes held across all queues and a 200-byte message,
     * 1100 exceeds 1000, so true is returned but the reservation is still made.
     */
    @Override
    public boolean forceReserve(IMgram m) {
        boolean overflow = false;
        
        synchronized (m_queue) {
            // The check counts pending queue bytes too, while the maximum is the routing queue's
            // own.
            if (m.getEnqueuedSize() + getTotalEnqueuedSizeInBytes() > m_queue.getMaxQueueSizeInBytes()) {
                overflow = true;
            }
            
            m_queue.forceReserve(m);
        }
        
        return overflow;
    }
    
    @Override
    public void forcedSave() {
		m_queue.forcedSave();
	}
    
    /**
     * Returns the routing queue itself, so synchronizing on the dequeue lock and on m_queue use
     * the same monitor.
     */
    @Override
    public Object getDequeueLock() {
        return m_queue;
    }

    /**
     * Counts only the routing queue; getTotalEnqueued adds the pending queues.
     */
    public int getEnqueuedCount() {
        int total = m_queue.getCurrentEnqueuedCount();
        if (checkDebugFlags(16)) {
            debug("getEnqueuedCount: count messages on AgentRoutintQueue only = "  + total);
        }
        
        return total;
    }
    
    @Override
    public synchronized int getNonDelayableReceiverCount() {
        return m_nonDelayableReceiverCount;
    }


    @Override
    public int getMaxQueueSizeInKiloBytes() {
		return m_queue.getMaxQueueSizeInKiloBytes();
    }


    @Override
    public long getMaxQueueSizeInBytes() {
		return m_queue.getMaxQueueSizeInBytes();
    }


    @Override
    public int getQueueType() {
        return QueueTypeConstants.ROUTING_QUEUE;
    }

    @Override
    public int getReceiverCount() {
        return 0;
    }
    
    @Override
    public int getSaveThresholdInKiloBytes() {
		return m_queue.getSaveThresholdInKiloBytes();
    }


    @Override
    public int getTotalEnqueued() {
        return getTotalEnqueued(true);
    }
    
    /**
     * The flag picks between the routing queue's synchronized and unsynchronized counts;
     * updateQueueStats passes false. Pending queue counts are always added from a cloned list.
     */
    private int getTotalEnqueued(boolean sync) {
        int overallTotal = 0;
        
        if (sync) {
            overallTotal = m_queue.getCurrentEnqueuedCount();
        }
        else {
            overallTotal = m_queue.getCurrentEnqueuedCountUnsynchronized();
        }
        
        if (checkDebugFlags(16)) {
            debug("getTotalEnqueued: count messages on AgentRoutingQueue only = " + overallTotal);
        }
        
        try {
			Enumeration enu = ((Vector) m_pendingQueues.clone()).elements();
			PendingQueue pq = null;
            while (enu.hasMoreElements()) {
                pq = (PendingQueue) enu.nextElement();
                overallTotal += pq.getCurrentEnqueuedCount();
            }			
        } catch (NoSuchElementException e) {
            // can happen, just disregard
        }

        if (checkDebugFlags(16)) {
            debug("getTotalEnqueued: overall total count of messages = " + overallTotal);
        }
        
        return overallTotal;
    }
    
    @Override
    public long getTotalSize() {
        return getTotalEnqueuedSizeInBytes();
    }

    /**
     * Returns the earliest enqueue time across the routing queue and all pending queues, treating
     * 0 as no time known. For example, routing queue 0 and pending queues 500 and 300 give 300; 0
     * everywhere gives 0.
     */
    @Override
    protected long getOldestEnqueueTime() {
        long min = m_queue.getMinEnqueueTime();
        
        // for now, include any and all pending queue messages in the
        // AgentRoutineQueue's concept of oldest message
        try {
			Enumeration enu = ((Vector) m_pendingQueues.clone()).elements();
			PendingQueue pq = null;
            while (enu.hasMoreElements()) {
                pq = (PendingQueue) enu.nextElement();
				long enqTm = pq.getMinEnqueueTime();
				if (enqTm == 0) {
					continue;
				}
				if (min == 0) {
					min = enqTm;
					continue;
				}
				if (enqTm < min) {
					min = enqTm;
				}
            }			
        } catch (NoSuchElementException e) {
            // can happen, just disregard
        }

        return min;
    }

    /**
     * Sums the routing queue's current size and every pending queue's current size, using a cloned
     * list.
     */
    public long getTotalEnqueuedSizeInBytes() {
		long overallTotalSize = m_queue.getCurrentTotalSize();

        if (checkDebugFlags(16)) {
            debug("getTotalEnqueued: total size of routing queue instance = " + overallTotalSize);
        }
        
        try {
			Enumeration enu = ((Vector) m_pendingQueues.clone()).elements();
			PendingQueue pq = null;
            while (enu.hasMoreElements()) {
                pq = (PendingQueue) enu.nextElement();
                overallTotalSize += pq.getCurrentTotalSize();
            }			
        } catch (NoSuchElementException e) {
            // can happen, just disregard
        }

        if (checkDebugFlags(16)) {
            debug("getTotalEnqueued: overall total size of routing queue and all associated pending queues = " + overallTotalSize);
        }

        return overallTotalSize;
    }


    @Override
    public boolean isReadExclusive() {
        return m_readExclusive;
    }

    @Override
    public boolean isReadOnly() {
        return m_readOnly;
    }

    @Override
    public boolean isWriteExclusive() {
        return m_writeExclusive;
    }

    @Override
    public boolean isWriteOnly() {
        return m_writeOnly;
    }
    
    @Override
    public boolean isGlobal() {
        return m_global;
    }
    
    @Override
    public boolean isClustered() {
        return m_clustered;
    }
    
    
    /**
     * Without a selector no pending queue can be named, so this always returns false.
     */
    @Override
    public boolean openBrowser(long clientId) throws ParseException,
    											TokenMgrError {
        return openBrowser(clientId, null);
    }

    
    /**
     * The selector carries both the pending queue name and the message selector, split out by
     * QueueUtil. The browser is opened and mapped only when that pending queue exists; otherwise
     * false is returned and nothing is recorded.
     */
    @Override
    public boolean openBrowser(long clientId, String selector )
    throws ParseException, TokenMgrError {    	
    	if (selector == null) {
			return false;
		}

		String pendingQueueName = QueueUtil.getBrowserPendingQueueName(selector);
		String messageSelector = QueueUtil.getBrowserMessageSelector(selector);

		if ( checkDebugFlags( 16384 ) ) {
			debug( "calling #openBrowser(cid=" + clientId + ", selector=" + selector + "): pending queue name = " + pendingQueueName );
		}

		PendingQueue pq = null;
		synchronized ( m_pendingQueueMutex ) {
			if ( pendingQueueName != null ) {
				pq = (PendingQueue) m_pendingQueuesByName.get( pendingQueueName );
			}
		}

		if ( pq != null ) {
			pq.openBrowser( clientId, messageSelector );
			m_pendingQueuesByBrowserId.put( new Long( clientId ), pendingQueueName );
			return true;
		}

		return false;
    }

    /**
     * -1 means the identifier has not yet been read from the log manager's startup sequence
     * number; it is fetched on first use.
     */
    private long m_brokerIdentifier = -1;
    private Object m_browserSeqNoLock = new Object();
    private long m_browserSeqNo = 0;
    
    /**
     * The counter only ever grows, so each call returns a value no earlier call returned.
     */
    private long getNextBrowserSeqNo() {
        // a private sequence number to append to uid to
        // ensure that clientId (a hash value of (uid+appid)) will
        // never collide
        synchronized(m_browserSeqNoLock) {
            return m_browserSeqNo++;
        }
    }
    
    /**
     * Builds a synthetic client from the broker identifier and a fresh sequence number; with
     * identifier 7 and sequence 0 the uid is "$PQBR$7", the appid "0" and the token name
     * "$PQBR$7:0". On success the browser's idle timeout is registered and the expirer scheduled.
     * Returns null when the queue is unknown or any exception is thrown, which is logged.
     */
    public IBrowseToken openBrowser(String selector) {
        if ( m_brokerIdentifier == -1 ) {
            m_brokerIdentifier =
                AgentRegistrar.getAgentRegistrar().getLogManager().getStartupSeqNo();
        }
        String uid = "$PQBR$" + String.valueOf(m_brokerIdentifier);
        String appid = String.valueOf(getNextBrowserSeqNo());
        long clientId = AddrUtil.stringToClientId(uid, appid);
        
        IBrowseToken result = null;
        try {
            if ( openBrowser( clientId, selector ) ) {
                result = RuntimeDataFactory.createBrowseToken(clientId, uid + ":" + appid);
                updateBrowserIdleTimeout(clientId, true);
            }
        } catch (Exception e) {
            String err = "Failed to create a pending queue browser for node " + QueueUtil.getBrowserPendingQueueName(selector);
            BrokerComponent.getComponentContext().logMessage(err, e, 2);
        }
        return result;
    }

    /**
     * Maps each management browser's client id to the absolute time, in milliseconds, after which
     * it is idle; guarded by its own monitor.
     */
    private HashMap<Long, Long> m_browserIdleTimeouts
            = new HashMap<Long, Long>();

    /**
     * Per-browser inactivity timeouts in milliseconds, created on the first
     * setBrowserInactiveTimeout call; browsers without an entry use the default.
     */
    private Map<Long, Long> m_browserInactiveTimeouts = null;

    private PendingQueueBrowserExpirer m_browserExpirer = null;

    /**
     * 900000 ms, which is 15 minutes.
     */
    private static long DEFAULT_ADMIN_BROWSER_INACTIVE_TIMEOUT = 900000L;

    /**
     * Stores the timeout converted from seconds to milliseconds, so 30 becomes 30000.
     */
    public void setBrowserInactiveTimeout(long clientId, int inactiveTimeoutInSecond) {
        if ( m_browserInactiveTimeouts == null ) {
            m_browserInactiveTimeouts =
                    Collections.synchronizedMap( new HashMap<Long, Long>() );
        }

        m_browserInactiveTimeouts.put
                ( clientId, new Long(inactiveTimeoutInSecond * 1000) );
    }

    /**
     * Sets the deadline to now plus the browser's own timeout when positive, otherwise the
     * default; a browser with no own timeout browsing at time T gets T + 900000. With register
     * set, the expirer is created if needed and scheduled.
     */
    private void updateBrowserIdleTimeout(long cid, boolean register) {
        long browserInactiveTimeout = DEFAULT_ADMIN_BROWSER_INACTIVE_TIMEOUT;
        if ( m_browserInactiveTimeouts != null ) {
            Long inactiveTimeout = m_browserInactiveTimeouts.get(cid);
            if (inactiveTimeout != null && inactiveTimeout > 0) {
                browserInactiveTimeout = inactiveTimeout.longValue();
            }
        }

        synchronized (m_browserIdleTimeouts) {
            m_browserIdleTimeouts.put(cid, System.currentTimeMillis() + browserInactiveTimeout);
            if (register) {
                if (m_browserExpirer == null) {
                    m_browserExpirer = new PendingQueueBrowserExpirer();
                }
                m_browserExpirer.onNewMgmtBrowser();
            }
        }
    }

    /**
     * Clears both the deadline and any custom timeout, so a later browser with the same id starts
     * with the default.
     */
    private void clearBrowserIdleTimeout(long cid) {
        synchronized (m_browserIdleTimeouts) {
            m_browserIdleTimeouts.remove(cid);
        }
        if (m_browserInactiveTimeouts != null) {
            m_browserInactiveTimeouts.remove(cid);
        }
    }

    /**
     * Scheduled on the watchdog thread; each tick closes browsers whose deadline has passed and
     * reschedules itself while any deadlines remain, otherwise it stops until a new browser is
     * registered.
     */
    final class PendingQueueBrowserExpirer implements Runnable {

        /**
         * Milliseconds between scans: 60 * 1000 = 60000.
         */
        static final int EXPIRER_RUN_INTERVAL = 60 * 1000;             // Expirer thread scan interval

        /**
         * Prevents a second timer from being scheduled while one is pending; run sets and clears
         * it under the deadline map's monitor, and updateBrowserIdleTimeout calls onNewMgmtBrowser
         * while holding that monitor.
         */
        private boolean m_isRegistered = false;

        public void onNewMgmtBrowser() {
            if (!m_isRegistered) {
                AgentRegistrar.getAgentRegistrar().getWatchDogThread()
                        .addRelativeTimer(this, EXPIRER_RUN_INTERVAL);
                m_isRegistered = true;
            }
        }

        @Override
        public void run() {

            // Each timer tick starts a separate thread that does the scan and the closing.
            new Thread("Routing Queue Browsers Expiry") {

                @Override
                public void run() {
                    if (checkDebugFlags(16384)) {
                        debug(Thread.currentThread().getName() + " running...");
                    }
                    HashMap<Long, Long> browserIdleTimeouts = null;
                    synchronized (m_browserIdleTimeouts) {
                        if (!m_browserIdleTimeouts.isEmpty()) {
                            // Scanning a copy lets closeBrowser take the deadline map's monitor
                            // and remove entries while this loop is still running.
                            browserIdleTimeouts = new HashMap<Long, Long>(m_browserIdleTimeouts);
                        } else {
                            // With no deadlines left the expirer stays unscheduled until the next
                            // registration.
                            m_isRegistered = false;
                        }
                    }

                    if (browserIdleTimeouts != null) {
                        try {
                            long currentTime = System.currentTimeMillis();
                            Iterator<Long> cids = browserIdleTimeouts.keySet().iterator();
                            while (cids.hasNext()) {
                                long cid = cids.next();
                                long endTime = browserIdleTimeouts.get(cid);
                                // A browser whose deadline was 1000 is closed by a scan at 1500;
                                // one whose deadline is later than now is left open.
                                if (endTime < currentTime) {
                                    // this pending queue browser expired, close it.
                                    closeBrowser(cid);
                                }
                            }
                        } catch (Throwable t) {
                            String err = "Error expiring idle pending queue browser(s)";
                            BrokerComponent.getComponentContext().logMessage(err, t, 2);
                        } finally {
                            // Rescheduling runs even after an error, so browsers still present are
                            // scanned again on the next interval.
                            synchronized (m_browserIdleTimeouts) {
                                if (!m_browserIdleTimeouts.isEmpty()) {
                                    AgentRegistrar.getAgentRegistrar()
                                            .getWatchDogThread()
                                            .addRelativeTimer(PendingQueueBrowserExpirer.this,
                                                              EXPIRER_RUN_INTERVAL);
                                    m_isRegistered = true;
                                } else {
                                    m_isRegistered = false;
                                }
                            }
                        }
                    }

                    if (checkDebugFlags(16384)) {
                        debug(Thread.currentThread().getName()
                        + " exiting...m_isRegistered = " + m_isRegistered);
                    }
                }

            }.start();

        }

    }

    /**
     * Like enqueue but without the guaranteed-message check, and it notifies the dispatcher
     * directly rather than starting dispatching.
     */
    @Override
    public void put(IMgram m, long sender_cid) {
        long size = 0;
        
        synchronized (m_queue) {
            m_queue.enqueue(m);
            if (DEBUG) {
                size = m_queue.getCurrentEnqueuedSize();
            }
            m_queue.notifyAll();
        }
        
        if (DEBUG) {
            debug( "put: Enqueued TKID:" + m.getGuarenteedTrackingNum() + ", Priority:" + m.getPriority() + 
            		", Queue Size:" + size +
					(m.isJMSPersistent() ? " PERSISTENT" : ""));
        }

        m_dispatcher.routedMessageEnqueued();
        updateQueueStats();
        updateQueueRcvdStats(m);
    }


    /**
     * Refuses when the message would push the routing queue plus all pending queues past the
     * routing queue's maximum. With a maximum of 1000, 900 bytes held and a 200-byte message, 1100
     * exceeds 1000, so false is returned and nothing is reserved.
     */
    @Override
    public boolean reserve(IMgram m) {
        synchronized (m_queue) {
            if (m.getEnqueuedSize() + getTotalEnqueuedSizeInBytes() > m_queue.getMaxQueueSizeInBytes()) {
                return false;
            }
            return m_queue.reserve(m);
        }
    }

    /**
     * Same rule for a raw byte count: with a maximum of 1000 and 900 held, 100 bytes fit and 101
     * do not.
     */
    @Override
    public boolean reserve(int size) {
		synchronized (m_queue) {
			if ( size + getTotalEnqueuedSizeInBytes() > m_queue.getMaxQueueSizeInBytes() ) {
				// reserving would exceed max queue size
				return false;
			}
			return m_queue.reserve(size);
	    }    
    }


    /**
     * Logs the number of elements to restore, restores them into the routing queue, logs how many
     * expired when fewer were restored, and logs the restored count. For example, 10 elements with
     * 8 restored log 2 as expired.
     */
    @Override
    public synchronized void restore(List elems) {
        int numElements = elems.size();
        
        Object[] obj = 
            new Object[] { (new Integer(elems.size())).toString(), getQueueName() };
        
        BrokerComponent.getComponentContext().logMessage(
                MessageFormat.format( prAccessor.getString( "RESTORING_COUNT" ), obj ),
                3 );
        
		int count = m_queue.restore(elems);
		if (count < numElements) {
			// some messages expired on restore...
            Object[] obj1 = 
                new Object[] { (new Integer(numElements - count)).toString(), getQueueName() };
            
            BrokerComponent.getComponentContext().logMessage(
                    MessageFormat.format( prAccessor.getString( "MESSAGES_EXPIRED" ), obj1 ),
                    3 );
			
		}

        Object[] obj2 =
            new Object[] { (new Integer(count)).toString(), getQueueName() };
        
        BrokerComponent.getComponentContext().logMessage(
                MessageFormat.format( prAccessor.getString( "RESTORED_COUNT" ), obj2 ),
                3 );
        
        updateQueueStats();        
    }


    /**
     * The flag is ignored and has no effect on this queue.
     */
    @Override
    public void setFlowControl(boolean fc) {
        // for now, have no effect
        return;
    }


    /**
     * The argument is ignored and the queue stays non-global.
     */
    @Override
    public void setGlobal(boolean global) {
        // for now, do nothing
        m_global = false;
    }


    
    /**
     * The argument is ignored and the queue stays non-clustered.
     */
    @Override
    public void setClustered(boolean clustered) {
        // for now, do nothing
        m_clustered = false;
    }
    

    /**
     * These limits apply to the routing queue alone; pending queues take their sizes from the
     * Config values set at creation and in the disconnected and flow-controlled settings.
     */
    @Override
    public void setMaxQueueSizeInBytes(long max) {
		m_queue.setMaxQueueSizeInBytes(max);
    }



    @Override
    public void setMaxQueueSizeInKiloBytes(int max) {
		m_queue.setMaxQueueSizeInKiloBytes(max);
    }



    /**
     * The mode flags are only stored and read back by the matching getters.
     */
    @Override
    public void setReadExclusiveMode(boolean mode) {
        m_readExclusive = mode;
    }

    @Override
    public void setReadOnlyMode(boolean mode) {
        m_readOnly = mode;
    }
    

    @Override
    public void setSaveThresholdInKiloBytes(int newSaveThresholdInKB) {
		m_queue.setSaveThresholdInKiloBytes(newSaveThresholdInKB);
	}

    @Override
    public void setWriteExclusiveMode(boolean mode) {
        m_writeExclusive = mode;
    }

    @Override
    public void setWriteOnlyMode(boolean mode) {
        m_writeOnly = mode;
    }

    
    /**
     * Starts the internal Dispatcher
     */
    @Override
    public synchronized void start() {
        // The startup message is logged only while the queue processor is not yet started.
        if (!m_reg.getQueueProc().isStarted() ) {
            String gl = (isGlobal() ? prAccessor.getString( "GLOBAL" ) : prAccessor.getString( "LOCAL" ) );
            String se = (isReadExclusive() ? prAccessor.getString( "EXCLUSIVE" ) : prAccessor.getString( "SHARED" ) );
            String cl = (isClustered() ? prAccessor.getString( "CLUSTERED" ) : prAccessor.getString( "NONCLUSTERED" ) );
            
            Object[] obj = 
                new Object[] {getQueueName(), gl, cl, se, (new Integer(getSaveThresholdInKiloBytes())).toString(), 
                              (new Integer(getMaxQueueSizeInKiloBytes())).toString()};
            
            BrokerComponent.getComponentContext().logMessage(
                    MessageFormat.format( prAccessor.getString( "STARTING_QUEUE" ), obj ),
                    3);
        }
        
        // Runs whether or not the message was logged, using the queue processor's dispatcher.
        dispatchStartup( m_reg.getQueueProc().getDispatcher() );

        m_state = 3;
    }

    /**
     * Looks at the routing queue only; pending queues are ignored.
     */
    public boolean isRoutingQueueEmpty() {
        return m_queue.getCurrentEnqueuedCount() == 0;
    }

    /**
     * Sends a browsed message to the client and returns true unless the client rejected it. A
     * rejected message is re-enqueued on the routing queue with its redelivery state kept, and
     * waiters are woken; a discarded message still counts as sent.
     */
    private boolean deliver(IMgram m, long clientId) throws EClientNotRegistered, ESecurityGeneralException {
        IClientContext cc = null;
        int sendStatus = 0;
                
        if ( DEBUG ) {
            debug( "Message sent as " + (m.isGuarenteed() ? "guaranteed" : "reliable") );
        }
        
        // Throws EClientNotRegistered from the registrar when the client is gone, which get
        // catches.
        cc = m_reg.getClient(clientId);
            if ( DEBUG ) {
                debug( "Sending mgram: " + m + " to client " + clientId);
            }
            
            sendStatus = cc.send(m, m_emptyLabel, null);

            if ( DEBUG ) {
                String stat = null;
                switch ( sendStatus ) {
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
                }

                debug( "IMgram sent to CID: " + clientId + ", status = " + stat );
            }

            // a rejected message is put back on the routing queue
            if (sendStatus == 1) {
                synchronized (m_queue) {
                    m_queue.reenqueue(m, true);
                    
                    m_queue.notifyAll();
                }
                
                updateQueueStats();
                return false;
            }

        return true; // Sent
    }
    

    /**
     * The counter is guarded by this object's monitor, the same one getNonDelayableReceiverCount
     * uses.
     */
    @Override
    public synchronized void decrementNonDelayableReceiverCount() {
        m_nonDelayableReceiverCount--;
    }

    @Override
    public synchronized void incrementNonDelayableReceiverCount() {
        m_nonDelayableReceiverCount++;
    }

    /**
     * Creates empty pending queue collections and the mutex, and links the router manager, route
     * forwarder and remote broker helper when routing is available, before the metrics are
     * initialized.
     */
    private void initInstance(String qName, AgentRegistrar reg) {
        m_name = qName;
        m_address = "$Q." + m_name;
        m_reg = reg;

        m_emptyLabel = new Label();

        m_pendingQueues = new Vector();
        m_pendingQueuesByName = new Hashtable();
        
        m_remoteBrokersByPendingQueueName = new Hashtable();
        
        m_pendingQueuesByBrowserId = Collections.synchronizedMap(new HashMap<Long, String>());
        
        m_pendingQueueMutex = new Object();
        
		m_routerMgr = m_reg.getRouterManager();
		if (m_routerMgr != null) {
			m_routeForwarder = m_routerMgr.getRouteForwarder();
            m_rbHelper = m_reg.getQueueProc().getRemoteBrokerHelper();
		}
        
        this.initMetrics();
    }
	
	/**
	 * Depth and size both cover the routing queue and every pending queue; the depth uses the
	 * unsynchronized routing count.
	 */
	@Override
	protected void updateQueueStats() {

	    updateStatistic(m_queueMaxDepthStat, getTotalEnqueued(false));
	    updateStatistic(m_queueSizeStat, getTotalEnqueuedSizeInBytes());

	}
	
    /**
     * Uses the routing queue alone and integer division, so 250 bytes of a 1000-byte maximum gives
     * 25 and 999 bytes gives 99.
     */
    @Override
	public long getPercentageFull() {
		return(m_queue.getCurrentEnqueuedSize()*100L)/m_queue.getMaxQueueSizeInBytes();
	}
    
}
