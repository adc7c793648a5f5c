/*
 * Runs a background thread that moves one client context's offloaded messages back into active
 * memory. threadMain waits on the context for offloaded work, then doRestore dequeues each
 * OffloadedPubSubMessage, takes the message from the MsgSaver or, when it is not there, loads it
 * from the broker database, and processOffloadedMsg and processMessage hand each message or batch
 * sub-message to the context through addRestoredMgram. Other threads stop a restore with
 * cancelRestoreAndWait, which sets the cancel flag, interrupts the thread only while it has marked
 * itself interruptable, and waits on this object's monitor until m_restoreCompleted is true again.
 * The shared flags are read and written under this object's lock. A static helper builds and sends
 * the flow-to-disk state change notification for a client context.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Iterator;

import progress.message.client.EGeneralException;
import progress.message.client.EUnsupportedMgramException;
import progress.message.db.EDatabaseException;
import progress.message.msg.IMgram;
import progress.message.util.server.EpochClock;
import progress.message.zclient.DebugThread;
import progress.message.zclient.ISubject;
import progress.message.zclient.SessionConfig;

/**
 * This class is the thread which performs asynchronous batch restoration
 * of the offloaded messages in a client context to active memory. 
 */
public class OffloadedMsgRestorer extends DebugThread
{
    private IClientContext m_cc = null;
    private MsgSaver m_saver = null;
    private boolean m_restoreCancelled = false; // true if current restore should be canceled
    private boolean m_restoreCompleted = true;  // true if restore completed
    private BrokerDatabase m_brokerDB = null; // cache value, to avoid repeated calls to AgentRegistrar.getAgentRegistrar()

    private boolean m_interruptable = false; // can we interrupt this thread in its current state
    private boolean m_exit = false; // is the restorer exiting permanently
    
    /**
     * Milliseconds passed to waitForOffloadedMsgs; when that call returns false, threadMain treats
     * it as an idle timeout and the thread ends.
     */
    private int idleTimeout = 60000;
    
    /**
     * Called from other threads. Passing exit=false only abandons the current round, because
     * threadMain clears m_restoreCancelled and goes back to waiting for work. Passing true makes
     * threadMain return. wait() releases the lock, so the restorer can still run its synchronized
     * steps and reach the finally block that sets m_restoreCompleted and calls notifyAll. The
     * 60000 ms timeout re-checks isAlive, so the loop also ends if the thread has died.
     */
    synchronized void cancelRestoreAndWait(boolean exit)
        throws InterruptedException
    {
        if (DEBUG)
        {
            debug("cancelRestoreAndWait called: exit = " + exit+
                ", m_restoreCompleted = " + m_restoreCompleted + 
                ",  m_interruptable " + m_interruptable);
        }
        
        m_restoreCancelled = true;
        m_exit = exit;
        if (m_interruptable)
        {
            // Only done while the restorer is in an interruptable section, such as the wait for
            // offloaded work. It surfaces there as InterruptedException, which threadMain catches.
            this.interrupt();
        }
        // allow other threads to make thread interruptable/uninterruptable 
        while (!m_restoreCompleted && isAlive())
        {
            // sanity check
            wait(60000);
        }
        
        if (DEBUG)
        {
            debug("Leaving cancelRestoreAndWait" +
                ": m_restoreCompleted = " + m_restoreCompleted);
        }        
    }
    
    public synchronized boolean isRestorerExiting()
    {
        return m_exit;
    }
    
    private synchronized void makeInterruptable()
    {
        m_interruptable = true;
    }

    // return true iff the thread has been interrupted
    private synchronized boolean makeUninterruptable()
    {
        m_interruptable = false;
        // Thread.interrupted() is static: it clears and returns the calling thread's interrupt
        // status. Because the restorer calls this on itself under the same lock as
        // cancelRestoreAndWait, an interrupt that arrives at the end of a section is discarded
        // rather than hitting the next non-interruptable step.
        return this.interrupted();
    }
    
    private synchronized boolean isRestoreCancelled()
    {
        if (DEBUG && (Broker.exiting || m_restoreCancelled)) {
        	debug("Broker exiting=true; restoreCancelled= " + m_restoreCancelled);
        }
        // Broker shutdown also counts as a cancel, so every cancel check in the restore path also
        // stops work when the broker exits.
        return m_restoreCancelled || Broker.exiting;
    }
    
    OffloadedMsgRestorer(IClientContext cc, MsgSaver saver)
    {
        super("OffloadedMsgRestorer " + cc.getUid() + "/" + cc.getAppid());
        m_cc = cc;
        m_saver = saver;
        // The database handle is looked up once here and reused for every message this thread
        // loads.
        m_brokerDB = AgentRegistrar.getAgentRegistrar().getBrokerDatabase();
    }

    // Delete a message having tracking number @tracking and size @size in database,
    // or with the msgSaver, as needed.
    private void acknowledge(long tracking, int size, boolean notify, boolean syncPersist)
    {
        if (DEBUG)
        {
            debug("restored offloaded message acknowledged");
        }
        // Deletions go through the MsgSaver even for messages that are only in the database.
        // notify and syncPersist are passed through unchanged.
        m_saver.deleteMsg(m_cc, tracking, size, notify, syncPersist);
    }

    public void threadMain()
    {
    	if (DEBUG) {
    		debug("Started OffloadedMsgRestorer thread");
    	}
        while (!Broker.exiting && !isRestorerExiting())
        {
            try
            {
                try
                {
                    // The thread is interruptable only around the wait below, so a cancel can
                    // break the wait without interrupting database or restore work.
                    makeInterruptable();
                    
                    synchronized (this)
                    {
                    	// Checked under the lock after becoming interruptable, so an exit
                    	// requested just before this point is seen here instead of after a full
                    	// idle wait.
                    	if (Broker.exiting || isRestorerExiting()) {
                            if (DEBUG)
                            {
                                debug("Returning: Broker.exiting = " + 
                                    Broker.exiting + ", m_exit = " +
                                    isRestorerExiting());
                            }
                    		return;
                    	}                                    
                    }
                    
                    // Returning here still runs the outer finally, which sets m_restoreCompleted
                    // and wakes any waiters.
                    boolean moreMessages = m_cc.waitForOffloadedMsgs(idleTimeout);
                    if(!moreMessages) {
                    	
                        if (DEBUG) {
                        	debug("No more work (idle timeout) - returning");
                        }
                    	return;
                    }
                }
                finally
                {
                    // Runs even when the wait throws, so no stale interrupt is left over for the
                    // restore work.
                    makeUninterruptable();
                }

                synchronized(this)
                {
                    // A second check, because exit may have been requested while the thread was
                    // waiting.
                    if (Broker.exiting || isRestorerExiting())
                    {
                        if (DEBUG)
                        {
                            debug("Returning after wait: Broker.exiting = " + 
                                Broker.exiting + ", m_exit = " +
                                isRestorerExiting());
                        }
                        return;
                    }
                    else if (m_restoreCancelled)
                    {
                        // A cancel that arrived during the wait only drops this round. The flag is
                        // reset so the next round can proceed, and continue still runs the outer
                        // finally.
                        m_restoreCancelled = false;
                        if (DEBUG)
                        {
                            debug("Current restore canceled - going " + 
                                "to wait for more work");
                        }
                        continue;
                    }
                    
                    // Marking the restore as running before doRestore makes cancelRestoreAndWait
                    // block until the finally below sets it back to true.
                    m_restoreCompleted = false;
                    m_restoreCancelled = false;                    
                    this.notifyAll(); // notify anyone waiting for restore to finish
                }
                
                doRestore();                
            }
            catch (InterruptedException iex)
            {
                if (DEBUG) { debug("threadMain: caught InterruptedException"); }
                // If nothing is exiting, the interrupt was a plain cancel and the loop goes back
                // to waiting for work.
                if (!Broker.exiting && !isRestorerExiting())
                {
                    continue;
                }
                else
                {
                    // exiting
                    if (DEBUG)
                    {
                        debug("Returning after interrupt: Broker.exiting = " + 
                            Broker.exiting + ", m_exit = " +
                            isRestorerExiting());
                    }
                    return;
                }
            }
            finally
            {
                synchronized(this)
                {
                    // signal to anyone waiting for thread to be done, that it is done
                    m_restoreCompleted = true;
                    // Reached on every path, including the returns above, so threads blocked in
                    // cancelRestoreAndWait are always released.
                    notifyAll();
                }
            }
        }
        if (DEBUG)
        {
            debug("Returning from threadMain: Broker.exiting = " + Broker.exiting + 
                ", m_exit = " + isRestorerExiting());
        }             
    }

    // Returns true iff current restore operation should be canceled;
    // otherwise returns false.
    // If the message doesn't exist in the DB it is ignored. 
    // If the message is expired, it is dropped.
    private boolean processMessage(IMgram message, long tracking, 
    	int trackedSize, OffloadedPubSubMessage offloadedMsg, boolean fromDB) 
    	throws EDatabaseException, EGeneralException, InterruptedException, InterruptedIOException
    {
        boolean cancel = false;
        
        // A null message means the MsgSaver no longer held it, so it is loaded from the database
        // by tracking number and client id.
        if (message == null)
        {
            message = m_brokerDB.getOffloadedMgram(tracking,
                m_cc.getId());

            // Checked right after the database read, which may be slow, so a cancel during the
            // read is acted on before anything is changed.
            if (isRestoreCancelled()) { return true; }            	

            if (message == null) return false; // message no longer in database

            // The size comes from the offloaded record: for batches, the per-sub-message entry
            // picked by processOffloadedMsg.
            message.getBrokerHandle().setTrackedSize(trackedSize);
            if (!m_cc.isGroupSubscription())
            	message.setSuccessor(false);
            message.getBrokerHandle().setFromDB(true);
            if (GroupSubscriptionClientContext.s_limitClusterHops)
            {
                message.getBrokerHandle().setSenderID(offloadedMsg.getSenderID());
            }
            // save the resend format
            if (message.isGuarenteed())
            {
                if (!offloadedMsg.isGuaranteed())
                {
                    message.getBrokerHandle().setGuarFormatIncorrect(true);
                }
            }
            else if (offloadedMsg.isGuaranteed())
            {
                message.getBrokerHandle().setGuarFormatIncorrect(true);
            }
            
            // Expired means a TTE is set and is at or before EpochClock time. The message is
            // deleted instead of restored, and false is returned so the rest of a batch continues.
            if (message.isTTE() && message.getTTE() <= EpochClock.getTime()) // message expired
            {
                if (message.getBrokerHandle().isFromDB())
                {
                    acknowledge(tracking, message.getBrokerHandle().getTrackedSize(), 
                        false, message.isGuarenteed());
                }
                return false; // restore not canceled; message dropped
            }
        }

        if (DEBUG)
        {
            debug("restoring offloaded message " + tracking + ", fromDB = " + fromDB);
        }
        
        try
        {
            // Interrupts are allowed during the deletes and the hand-off below. The finally clears
            // any interrupt left pending.
            makeInterruptable();
            // Non-guaranteed messages read from the database are deleted before being handed back.
            // Guaranteed ones are not deleted here and stay in the database.
            if (!offloadedMsg.isGuaranteed() && fromDB && !isRestoreCancelled())
            {
                // remove the non-guaranteed offloaded message from the
                // database before restoring it
                if (message.getType() != 27) // not a batch message
                {
                    acknowledge(tracking, message.getBrokerHandle().getTrackedSize(), 
                        false, false);
                }
                else // batch message
                {
                    // Each sub-message is deleted under its own database tracking number and
                    // tracked size.
                    Iterator iter = message.getBatchHandle().getBatchIterator();
                    while (iter.hasNext())
                    {
                        IMgram subMgram = (IMgram)iter.next();
                        acknowledge(subMgram.getBrokerHandle().getDbTracking(), 
                            subMgram.getBrokerHandle().getTrackedSize(), false, false);
                    }
                }                
            } 
            
            // one final check for restore canceled
            if (isRestoreCancelled() || !m_cc.addRestoredMgram(message, false, false))
            {
                // Also a cancel when the client context refuses the message, i.e. addRestoredMgram
                // returns false.
                cancel = true;
            }
        }
        finally
        {
            // clear interrupt flag, if set while in critical section
            makeUninterruptable();
        }

        return cancel;
    }

    /**
     * Returns true when the restore must stop, either because processMessage reported a cancel or
     * because it threw a runtime error. When processBatchSubMgrams is set, message is null and
     * each pass loads one sub-message from the database, advancing tracking and the index into the
     * size array.
     */
    private boolean processOffloadedMsg(
    	OffloadedPubSubMessage offloadedMsg,
        long tracking, 
    	IMgram message, 
    	boolean fromDB, 
    	boolean retrievedFromMsgSaver, 
        boolean processBatchSubMgrams,
    	boolean continuousBatch)
        throws EDatabaseException, EGeneralException, InterruptedException, InterruptedIOException
    {
        int trackedSize = -1;
        boolean moreMessages = true;
        boolean restoreCancelled = false;
        int ii = 0;
        
        while (moreMessages)
        {
            // Batches of more than one message keep a size per sub-message indexed by ii.
            // Otherwise the single tracked size is used.
            if (offloadedMsg.getBatchSize() > 1) { trackedSize = offloadedMsg.getTrackedSizes()[ii]; }
            else { trackedSize = offloadedMsg.getTrackedSize(); }
            
            // If processMessage throws, the message is put back as for a cancel. A checked error
            // goes on to doRestore, which logs it; any other ends the restore as a cancel, so that
            // the thread lives on.
            boolean canceled = true;
            try
            {
                canceled = processMessage(message, tracking, trackedSize, offloadedMsg, fromDB);

            } 
            catch (Throwable e)
            {
                // Only a guaranteed message that came from the saver and has no database copy
                // needs re-saving. The re-save keeps the message's successor setting.
                if (retrievedFromMsgSaver && 
                    offloadedMsg.isGuaranteed() && !fromDB)
                {
                    // we removed this message from the msgSaver, put it back
                    m_cc.notifySave(message, true);
                    m_saver.save(message, m_cc, message.isSuccessor(), false, true);
                }
                
                if (!(e instanceof RuntimeException) && !(e instanceof Error)) { throw e; }
                restoreCancelled = true;
                return restoreCancelled;
            }
            
            if (!canceled)
            {
                // A single message, or a batch that came from the saver, needs only one pass.
                if (!processBatchSubMgrams)
                {
                    moreMessages = false;
                    continue;
                }
                
                ii++;
                // For a batch of 3, ii goes 1 and 2, then 3 ends the loop after the third
                // sub-message.
                if (ii >= offloadedMsg.getBatchSize())
                {
                    moreMessages = false;
                    continue;
                }
                
                if (continuousBatch)
                {
                    // The mask keeps the low 48 bits, so tracking 0xffffffffffff followed by +1
                    // wraps to 0, matching how OffloadedPubSubMessage records consecutive batches.
                    tracking = ((tracking+1) & 0xffffffffffffL); // increment, dealing with rollover
                }
                else
                {
                    // The batch is not consecutive, so its recorded tracking numbers are used in
                    // order.
                    tracking = offloadedMsg.getTrackingNums()[ii];
                }
            }
            else // canceled
            {
                if (retrievedFromMsgSaver && 
                    offloadedMsg.isGuaranteed() && !fromDB)
                {
                    // we removed this message from the msgSaver, put it back
                    m_cc.notifySave(message, true);
                    m_saver.save(message, m_cc, message.isSuccessor(), false, true);
                }
                
                // The same re-save as in the catch above is done before stopping, so the record is
                // not lost.
                restoreCancelled = true;
                return restoreCancelled;                
            }        
        }
        return restoreCancelled;
    }
    
    private void doRestore()
    {
        OffloadedPubSubMessage offloadedMsg = null;
        IMgram message = null;
        IMgram subMgram = null;
        long tracking = -1;
        boolean retrievedFromMsgSaver = false;
        boolean fromDB = false;
        boolean canceled = false;
        
        if (DEBUG)
        {
            debug("Entered doRestore");
        }
        
        try
        {
            if (isRestoreCancelled()) { return; }

            // Set for the whole drain and cleared in the finally, on every exit path.
            m_cc.setRestoringOffloaded(true);

            // Drains the offloaded queue until it is empty, a cancel is requested, or a message
            // reports cancel.
            while (!isRestoreCancelled() && !canceled &&
                (offloadedMsg = m_cc.dequeueOffloaded()) != null)
            {
                fromDB = false;
                canceled = true;

                try
                {
                    retrievedFromMsgSaver = false;
                    tracking = offloadedMsg.getTracking();
                    // Looked up by the record's MsgSaver operation index; null sends processing to
                    // the database path.
                    message = m_saver.retrieveMessageForRecipient(
                        offloadedMsg.getMsgSaverOpIndx(), m_cc);
                    
                    if (message == null) { fromDB = true; } 
                    else 
                    { 
                        retrievedFromMsgSaver = true;
                        // For a batch held by the saver, its first sub-message decides whether the
                        // batch counts as from the database.
                        if (message.getType() != 27) // not a batch message
                        {
                            fromDB = message.getBrokerHandle().isFromDB();
                        }
                        else
                        {
                            Iterator iter = message.getBatchHandle().getBatchIterator();
                            if (iter.hasNext())
                            {
                                subMgram = (IMgram)iter.next();
                                fromDB = subMgram.getBrokerHandle().isFromDB();                            
                            }
                        }
                    }
                    boolean processBatchSubMgrams = false;
                    boolean continuousBatch = true;
                    // Only batches loaded from the database are walked one sub-message at a time;
                    // a saver-held batch is restored as one message.
                    if ((message == null) && (offloadedMsg.getBatchSize() > 1))
                    {
                        processBatchSubMgrams = true;
                        if (offloadedMsg.getTrackingNums() == null)
                        {
                            // A null array means tracking numbers run consecutively from
                            // getTracking(), so processOffloadedMsg increments them.
                            continuousBatch = true;
                        }
                        else
                        {
                            continuousBatch = false;
                            // The first explicit tracking number replaces the one read above.
                            tracking = offloadedMsg.getTrackingNums()[0];
                        }
                    }
                    else { processBatchSubMgrams = false; }
                    canceled = processOffloadedMsg(offloadedMsg, tracking, message, fromDB, 
                        retrievedFromMsgSaver, processBatchSubMgrams, continuousBatch);

                }
                finally
                {
                    // Every dequeued record is completed here even after an error or cancel. This
                    // updates the publisher counts, and its returned size is taken off the
                    // flow-to-disk memory total.
                    int size = m_cc.completeOffloadedMessageRestore(offloadedMsg);
                    FlowToDiskMemoryManager.getFlowToDiskMemoryManager().updateMemorySize(-size, null, null);
                }
            }

            // An early stop leaves the messages-in-database flag as it was, because records may
            // still remain.
            if (isRestoreCancelled() || canceled)
            {
                return;
            }

            // Reached only after the queue was drained without a cancel.
            m_cc.setMsgsInDb(false);
        }
        catch (InterruptedException iex) { }
        catch (InterruptedIOException ioex) { }
        catch (EDatabaseException dex)
        {
            // Database errors raised while the broker is exiting are not logged.
            if (!Broker.exiting)
            {
                BrokerComponent.getComponentContext().logMessage(
                    prAccessor.getString("STR220") + 
                    m_cc.getUid() + "/" + m_cc.getAppid() + 
                    ": " + dex.getMessage(), dex,
                    2);
            }
        }
        catch (EGeneralException gex)
        {
            BrokerComponent.getComponentContext().logMessage(
                prAccessor.getString("STR220") + 
                m_cc.getUid() + "/" + m_cc.getAppid() + 
                ": " + gex.getMessage(), 
                gex, 2);            
        }
        catch (EUnsupportedMgramException uex)
        {
            BrokerComponent.getComponentContext().logMessage(uex, 
                1);
        }
        finally
        {
            m_cc.setRestoringOffloaded(false);
        }        
    }

    /**
     * ftdStarted is passed through unchanged to the notification helper.
     */
    static void sendFlowToDiskStateChangeNotification(IClientContext cc, boolean ftdStarted)
    {
        String appid = cc.getAppid();
        String connectID = null;
        String user = cc.getUid();
        String durableClientID = null;
        String durableSubscriptionName = null;
        
        // Joins the non-system subject strings with commas: subjects a and b give "a,b", and no
        // subjects give an empty topic.
        Enumeration subscribedSubjects = cc.getSubscriptions().keys();
        StringBuffer buf = new StringBuffer();
        boolean firstSubject = true;
        while (subscribedSubjects.hasMoreElements())
        {
            ISubject subject = (ISubject)subscribedSubjects.nextElement();
            if (SessionConfig.isSystemSubject(subject))
            {
                continue;
            }
             
            if (firstSubject)
            {
                firstSubject = false;
            }
            else
            {
                buf.append(',');
            }
            buf.append(subject.getSubjectString());
        }        
        String topic = buf.toString();
        
        // For a durable subscriber, the ids come from DurableSubscriptionUtil, and any null is
        // replaced by an empty string.
        if (cc.isDurable())
        {
            connectID = DurableSubscriptionUtil.getConnectID(appid, cc);
            durableClientID = DurableSubscriptionUtil.getJMSClientID(appid);
            durableSubscriptionName = DurableSubscriptionUtil.getSubscriptionName(appid);
            
            if (connectID == null){connectID = "";}
            if (durableClientID == null){durableClientID = "";}
            if (durableSubscriptionName == null){durableSubscriptionName ="";}
        }
        else
        {
            // For a non-durable subscriber, the connect id is derived from the appid. If the appid
            // is rejected with IllegalArgumentException, the appid itself is used.
            try
            {
                connectID = SessionConfig.getConnectIDFromSubscriberAppid(appid);
            }
            catch(IllegalArgumentException iae)
            {
                connectID = appid;
            }
            durableClientID = "";
            durableSubscriptionName = "";
            if (connectID == null){connectID = "";}
        }
        
        BrokerManagementNotificationsHelper.sendFlowToDiskNotification(connectID, user, 
            durableClientID, durableSubscriptionName, topic, ftdStarted);
    }
}
