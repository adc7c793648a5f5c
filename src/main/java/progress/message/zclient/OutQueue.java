/*
 * Keeps outgoing messages in per-priority lists and decides when a queued element has expired,
 * using rules chosen by its payload type. The expiration check is reached through
 * checkForExpiredMsg, which hands it the element's payload. Both synchronized scans walk the
 * priorities in order from the token at m_queueEnd[1], treating each token reached as the end of
 * one priority's list. One scan pulls targeted forwarded messages out of the queue and credits
 * their size back to a limiter; the other only counts and sizes queued mgrams.
 */
package progress.message.zclient;

import java.io.IOException;
import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.util.PriorityQueue;

public class OutQueue extends ExpirationPriorityQueue {
    public OutQueue(int numPriorities) {
        super(numPriorities);
    }

    /**
     * Has the object contained in the el expired?
     * This dispatches on the type of the object to its expiration time
     *
     * @param el el to check
     * @return boolean
     */
    @Override
    public boolean isMsgExpired(Object el) {
        if (el instanceof IMgram) {
            IMgram m = (IMgram) el;
            // first, check noOutQueExpire flag

            if (m.getNoOutqueueExpire()) {
                // The no-outqueue-expire flag overrides both the precheck and the time-to-expire
                // test, so such an mgram is never reported expired here.
                return false;
            }
            //
            // first precheck if there is one
            // anything other than precheck success
            // means expire
            //
            if (m_precheck != null) {
                if (m_precheck.precheck(m) != 0) {
                    return true;
                }
            }

            // if have tte, check that
            if (m.isTTE()) {
                long expTm = m.getTTE();
                long now   = System.currentTimeMillis();

                // An expiration time of zero means no expiry, so only a nonzero time already in
                // the past counts.
                if (expTm != 0L && expTm < now) {
                    return true;
                }
            }
        }
        else if (el instanceof PayloadWrapper) {
            PayloadWrapper pw = (PayloadWrapper) el;
            long expTm = pw. getExpirationTime();
            long now   = System.currentTimeMillis ();

            if (expTm != 0L && expTm < now) {
                return true;
            }
        }
        else if (el instanceof Envelope) {
            Envelope env = (Envelope) el;
            long expTm = env.getLabel().getExpirationTime();
            // Requires a strictly positive expiration time, so zero or a negative label value
            // means the envelope does not expire.
            return expTm > 0L && expTm < System.currentTimeMillis();
        }
        // Payloads of any other type, and mgrams that pass every test, are treated as not expired.
        return false;
    }

    /**
     * Queue object has expired.
     * Calls the isMsgExpired to check the payload of the element
     */
    @Override
    protected boolean checkForExpiredMsg(PriorityQueue.PriorityQueueElement el) {
        return isMsgExpired(el.getPayload());
    }
    
    public synchronized Vector removeTargeted(long targetId, PrioQueueLimiter limiter) {
        Vector ret = new Vector ();
        Object payload = null;
        IMgram removedMgram;
        IMgram fwdMgram;
        long clientID;
        long size = 0;
        int nextPrio = 0;
        // Priority p's list starts after the token at m_queueEnd[p + 1], so the scan begins at
        // priority 0.
        PriorityQueue.PriorityQueueToken startToken = m_queueEnd[nextPrio + 1];
        PriorityQueue.PriorityQueueElement nextElem = startToken.m_next;
        PriorityQueue.PriorityQueueElement currentElem = null;

        while (true) {
            // Reaching a token means the current priority's list is exhausted; the scan moves to
            // the next priority or returns once every priority has been visited.
            if (nextElem instanceof PriorityQueue.PriorityQueueToken) {
                nextPrio++;
                if (nextPrio < m_numPriorities) {
                    nextElem = m_queueEnd[nextPrio + 1].m_next;
                } else {
                    return ret;
                }
            } else {
                currentElem = nextElem;
                // The successor is saved before the element may be deleted, so removing
                // currentElem does not break the walk.
                nextElem = currentElem.m_next;
                payload = currentElem.getPayload();
                if (payload != null) {
                    if ((payload instanceof IMgram)) {
                        removedMgram = (IMgram) payload;
                        if ((removedMgram.getType() == IMgram.OPERATION) &&
                                (removedMgram.getOperationHandle().getOperationType()
                                        == 3)) {
                            clientID = -1;
                            try {
                                // The target client id is read as a long from the operation's
                                // payload stream; a read failure is logged and the element is left
                                // in the queue.
                                clientID = removedMgram.getPayloadInputStreamHandle().readLong();
                            } catch (IOException ioe) {
                                SessionConfig.logMessage(ioe, SessionConfig.getLevelWarning());
                                continue;
                            }

                            if (clientID != targetId) {
                                continue;
                            }
                            // Only the first mgram of the operation's list is returned to the
                            // caller, while the whole wrapping operation element is removed.
                            fwdMgram = (IMgram) removedMgram.getOperationHandle().getMgramList().getFirst();
                            ret.add(fwdMgram);
                            size += fwdMgram.getLimiterSize();
                            deleteElem(currentElem);
                            // The limiter is credited with the wrapper's limiter size at the
                            // wrapper's priority, not the forwarded mgram's size.
                            limiter.add(-(removedMgram.getLimiterSize()), removedMgram.getPriority());
                        }
                    }
                }
            }
        }
    }
    
    // returns {count, size} of the queued mgrams; guaranteed mgrams are
    // skipped when excludeGuar is set, and batches count all their
    // messages when includeBatchCount is set.
    public synchronized long[] getCountSizeOutgoingMsgs 
        (boolean excludeGuar, boolean includeBatchCount) {
        int count = 0;
        long size = 0;

        Object payload = null;

        int nextPrio = 0;
        PriorityQueue.PriorityQueueToken startToken = m_queueEnd[nextPrio + 1];
        PriorityQueue.PriorityQueueElement nextElem = startToken.m_next;
        PriorityQueue.PriorityQueueElement currentElem = null;

        while (true) {
            if (nextElem instanceof PriorityQueue.PriorityQueueToken) {
                nextPrio++;
                if (nextPrio < m_numPriorities) {
                    nextElem = m_queueEnd[nextPrio + 1].m_next;
                } else {
                    return new long[]{count,size};
                }
            } else {
                currentElem = nextElem;
                nextElem = currentElem.m_next;
                payload = currentElem.getPayload();

                if (payload != null && (payload instanceof IMgram)) {
                    IMgram m = (IMgram) payload;   
                    // guaranteed?
                    if (excludeGuar && m.isGuarenteed()) {
                        continue;
                    }
                    // With includeBatchCount set, a type 27 mgram adds its batch size, so a batch
                    // of 5 plus one plain mgram yields a count of 6 instead of 2.
                    if ((m.getType() == 27) && includeBatchCount) {
                        count += m.getBatchHandle().getBatchSize();
                    } else {
                        count++;
                    }

                    // Size adds each counted mgram's limiter size once, whether or not its batch
                    // size was counted.
                    size += m.getLimiterSize();
                }

            }
        }

    }
    
}
