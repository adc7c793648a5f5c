package progress.message.broker;

import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.gr.RemoteBroker;
import progress.message.gr.RouterManager;
import progress.message.interbroker.Interbroker;
import progress.message.msg.IMgram;
import progress.message.resources.prMessageFormat;
import progress.message.util.LinkedList;
import progress.message.zclient.DebugThread;

/**
 * This thread is woken up periodically to check if the queues
 * have anything to clean up
 */
public class QueueCleanupThread extends DebugThread
{
	/**
	 * The handle to the queue processor
	 */
	private AgentQueueProcessor m_aqp = null;
	/**
	 * A list that has the list of messages for cleanup
	 */
	private LinkedList m_cleanupList;
	
        //the set of node names whose remote subcriptions have been recently 
        //deleted and thus need to be removed from the memory DS.
        private ArrayList m_deletedRemoteSubscriptions;

	/**
	 * Set when a dequeued item carries a wake-up request. The next loop pass then skips waiting
	 * and runs performExplicitRequestedCleanupActions.
	 */
	private boolean m_explicitlyAwakened = false;

	// The time interval between sweeps
	private long m_cleanupInterval;
	
	/**
	 * The Queue Cleanup thread constructor
	 */
	QueueCleanupThread(AgentQueueProcessor aqp)
	{
		super("QueueCleanupThread");
		m_aqp = aqp;
		m_cleanupList = new LinkedList();
		m_explicitlyAwakened = false;
                m_deletedRemoteSubscriptions = new ArrayList();

		// Initialize the Cleanup Interval
		m_cleanupInterval = Config.QUEUE_CLEANUP_INTERVAL*1000L;
		// m_cleanupInterval is configured in seconds and held in milliseconds, so 30 becomes
		// 30000; multiplying by 1000L makes the product a long.
		if (DEBUG) debug("Cleanup Interval= " + m_cleanupInterval);
	}
	
	/**
	 * Requests a cleanup of the remote subscriptions
         * deleted for the designated node.
	 */
	public synchronized void notifyRemoteSubscriptionDeletion(String node)
	{
	    // This item is appended directly rather than through addCliForCleanup, so qsize is bumped
	    // here to stay equal to the list length.
	    CleanupListItem cli = new CleanupListItem(node,true);
	    m_cleanupList.append(cli);
            ++qsize;
	    if (DEBUG) debug("Request cleanup of remote subscriptions for node:" + node);
	    debugItemsDetails();
	}

	/**
	 * Reason 1 is the default for expired messages; addDeletedRemoteSubscriptionMsg uses -1.
	 */
	void addExpiredMsg(IMgram m){
		addMsgForCleanup(m, 1);
	 }
	
	void addExpiredMsg(IMgram m, String qname, long mid) {
		addExpiredMsg(m, qname, mid, 1);
	}

	void addExpiredMsg(IMgram m, String qname, long mid, int reason) {
                addExpiredMsgForCleanup(m, mid, qname, reason);
	}
	
	void addDeletedRemoteSubscriptionMsg(IMgram m){
		addMsgForCleanup(m, -1);
	 }
	 
	/**
	 * Requests a cleanup
	 */
	 public void addMsgForCleanup(IMgram m,String qname,long mid,int reason) {
		addExpiredMsgForCleanup(m,mid,qname,reason);
	}

	/**
	 * With no mgram, the queue name and message id are queued instead.
	 */
	private void addExpiredMsgForCleanup(IMgram m,long mid,String qname,int reason) {
	    if (m != null) {
	    	addMsgForCleanup(m,reason);
	    } else {
			addMsgForCleanup(qname,mid,reason);
		}
	}
	 
	/**
	 * Requests a cleanup
	 */
	public synchronized void addMsgForCleanup(IMgram m, int reason){
		CleanupListItem cli = new CleanupListItem(m,reason);
		addCliForCleanup(cli);
		debugItemsDetails();		
	}

	private long items;
	/**
	 * The items counter advances only when debug flag 64 is set, but waiters are notified either
	 * way.
	 */
	private void debugItemsDetails() {
		items = incrementAndNotify(items);
	}
	
	/**
	 * Requests a cleanup
	 */
	public synchronized void addMsgForCleanup(String qname,long mid,int reason){
		CleanupListItem cli = new CleanupListItemMid(qname,mid,reason);
		addCliForCleanup(cli);
		itemsMid = incrementAndNotify(itemsMid);		
	}

	private long itemsMid;
	/**
	 * Counts the item when debugging and notifies the thread
	 */
	private long incrementAndNotify(long count) {
		if(checkDebugFlags(64)) {
			++count;
			debugItemsCheckingQsize();			
		}
		// Notify the thread that there are messages to check
		notifyAll();
		return count;
	}

	/**
	 * Caller holds the monitor; qsize must always equal the list length.
	 */
	private void addCliForCleanup(CleanupListItem cli) {
		m_cleanupList.append(cli);
		++qsize;
		if (DEBUG) debug("Added for cleanup " + cli + " qsize = " + qsize);
	}
	
	/**
	 * the thread wait() inside this method
	 */
	private synchronized CleanupListItem getNextMsg(boolean wait) throws InterruptedException {
		CleanupListItem item;
		for (;;)
		{
			item = (CleanupListItem)m_cleanupList.dequeue();
			if (item != null){
				--qsize;
				if (DEBUG) debug("Removed for cleanup " + item + " qsize= " + qsize);
				if(checkDebugFlags(64)) {
					debugItemsCheckingQsize();			
				}
				return item;
			}

			if (!wait)
				return item;

			long time = 0;
			
			long timeToWait;
			if(Config.ENABLE_DYNAMIC_QUEUE_CLEANUP) {
				time = System.currentTimeMillis();
				// This is recomputed after every wake-up because notifyAll can end the wait early.
				// For example, next sweep 10000 and now 9400 gives 600.
				timeToWait = m_nextCleanUpTime-time;				
				if(timeToWait<=0) {
					return item;
				}
			} else {
				timeToWait = m_cleanupInterval;				
			}
			
			if (DEBUG) debug("Waiting " + timeToWait + " msecs");
			// A value of 0 would block until notified. The dynamic path returns before that
			// happens; the fixed-interval path does not.
			wait(timeToWait);
		}
	}
	
	private long noops;
	private int qsize = 0;
	private void debugItemsCheckingQsize() {
		// Logs only when qsize is a multiple of 5000, including 0.
		if((qsize % 5000)==0) {
			debug(" qsize = " +  qsize  + " items= " + items + " itemsMid= " + itemsMid + " noops= " + noops);
		}
	}
		
	/**
	 * Returns the number of messages cleaned up
	 * Only wait based on m_explicitlyAwakened
	 * 
	 * @param wait whether to wait for items
	 * @return the number of messages processed
	 */
	private int processMsgs(boolean wait) throws InterruptedException {
		//if we got awakened explcitly, the process all items and then clean up.
		int ct = 0;
		CleanupListItem item;
		// Once a wake-up item is seen, wait turns false, so the rest of the list drains without
		// blocking and the loop ends when it is empty.
		while ((item = getNextMsg(wait)) != null) {
			if(item.includesWakeUp()) {
				m_explicitlyAwakened = true;
				wait = false;	//do NOT wait on the next iteration.
			}
        	
			IMgram m = item.getMgram();
			
			if (m != null) {
				if (DEBUG) debug("Processing message " + m.getGuarenteedTrackingNum() + " reason=" + item.getReason());
				Hashtable errorInfo = null;
				// Reason 28 carries an explanation text built from the broker's max delivery
				// count.
				if (item.getReason() == 28){
					errorInfo = new Hashtable();
					Object[] obj = {new Integer(Config.BROKER_MAX_DELIVERY_COUNT)};				
					String msg = prMessageFormat.format(prAccessor.getString("MAX_DELIVERY_LIMIT_BROKER_DMQ_EXPLAIN"), obj);
					errorInfo.put("JMS_SonicMQ_undeliveredExplanationText", msg);
				}
				m_aqp.processUndelivered(  m, item.getReason(), true, errorInfo);
				++ct;
			} else {
                //check whether it is a remote subscription deletion cleanup request
                String node = item.getNode();
                // An item with neither mgram nor node does nothing; it is counted only under debug
                // flag 64.
                if(node != null)
                    m_deletedRemoteSubscriptions.add(node);
                else if(checkDebugFlags(64)) {
					if(item instanceof CleanupListItemMid) {
						CleanupListItemMid mitem = (CleanupListItemMid)item;
						debug("no mgram; noops= " + noops + " q= " + mitem.m_qName + " mid= " + mitem.m_mid);
					}					
					noops++;
				}
			}
		}
		if(DEBUG) {
			debug("processMsgs: processed " + ct + " messages");
		}
		return ct;
	}

    private void performExplicitRequestedCleanupActions() throws InterruptedException {
        // The flag is cleared first so the next loop pass waits again. When no deletions were
        // recorded, that is the only effect.
        m_explicitlyAwakened = false;
        if(!m_deletedRemoteSubscriptions.isEmpty()) {
            AgentRoutingQueue arq = m_aqp.getRoutingQueue();
            arq.clearExpiredMsgs(true);
            m_deletedRemoteSubscriptions.clear();
            // Drains, without blocking, whatever clearing the routing queue added to the list.
            processMsgs(false);
			expireRemotes();
    		expireNeighbors();
        }    
    }
	
	private long m_nextCleanUpTime ;

	/**
	 * The thread main
	 */
	public void threadMain() throws InterruptedException
	{
		IAgentQueue iaq = null;
		
		// The first scheduled sweep falls one interval after start.
		m_nextCleanUpTime = System.currentTimeMillis() + m_cleanupInterval;
		if(checkDebugFlags(64)) {
			debug("Thread Starting;  qsize = " +  qsize  + " items= " + items + " itemsMid= " + itemsMid + " noops= " + noops);
		}
		try
		{
			while (!Broker.exiting && !isInterrupted())
			{
			    long cleanupStartTime = System.currentTimeMillis();
			    long deletedCount =0;
			    
				//Only wait if no explicit request is outstanding
				boolean wait = !m_explicitlyAwakened;
				
				deletedCount += processMsgs(wait);

				if (m_explicitlyAwakened) {
					if (DEBUG) debug("Starting explicitly requested cleanup " + new Date());
					performExplicitRequestedCleanupActions();
				} else if (Config.ENABLE_DYNAMIC_QUEUE_CLEANUP) {
					if (DEBUG) debug("Starting scheduled cleanup " + new Date());
					
					Enumeration queues = m_aqp.getAgentQueues();
					
					//Scheduled periodic cleanups
					{	
						//skip the dead message queue
						while(queues.hasMoreElements()) {							
							iaq = (IAgentQueue)queues.nextElement();
							// The dead message queue is skipped by the same name QueueFactory
							// gives it.
							if(iaq.getQueueName().equals("SonicMQ.deadMessage"))
								continue;	//skip processing this queue.
							
							iaq.clearExpiredMsgs();
							// Drains after each queue so items produced by its clearing are
							// handled before the next queue.
							deletedCount += processMsgs(false);
						}
						//finished cleaning up all queues
					
						expireRemotes();
						expireNeighbors();
						
						//schedule the next sweep
						synchronized(this){
							long time = 0;
							time = System.currentTimeMillis();
							// Measured from the sweep's end, so a long sweep does not shorten the
							// gap. This is synchronized because getNextMsg reads the value under
							// the monitor.
							m_nextCleanUpTime = time + m_cleanupInterval;
						}
					}
				}

				long elapsedTime = System.currentTimeMillis() - cleanupStartTime;
				if(deletedCount > 0)
				{
				    BrokerManagementNotificationsHelper.sendMessageQueueCleanupFinishedNotification(deletedCount, elapsedTime);
				}

                if(DEBUG)
                {
				    debug("Completed QueueCleanup; Deleted messages= " + deletedCount + "; time(ms)= " + elapsedTime);
                }
			}
		} catch(InterruptedException ie) {
			// An interrupt during broker shutdown ends the thread quietly; any other interrupt
			// propagates.
			if (Broker.exiting) {
				return;
			} else {
				throw ie;
			}
		} finally
		{
			if(checkDebugFlags(64)) {
				debug("threadMain: thread exiting; Broker.exiting = " + Broker.exiting);
			}
		}
	}

    /*
    * Expire sent entries on all remote brokers.
    */
    private void expireRemotes() throws InterruptedException
    {
        RouterManager rm = AgentRegistrar.getAgentRegistrar().getRouterManager();
        Enumeration brokers = rm.getAllRemoteBrokers();
        while (brokers.hasMoreElements()) {
            RemoteBroker rb = (RemoteBroker) brokers.nextElement();
            rb.expireSent();
        }
    }

	/*
	 * Expire sent entries on all active neighbors when interbroker is enabled.
	 */
	private void expireNeighbors() throws InterruptedException {
		if (Config.ENABLE_INTERBROKER) {
			INeighbor[] narray = Interbroker.getInterbroker().getActiveNeighbors();

			//expire sent entries for all neighboring brokers
			for ( int i = 0; i < narray.length; i++) {
				IRemoteBroker irb = (IRemoteBroker)narray[i];
				irb.expireSent();
			}
		}
	}

}
