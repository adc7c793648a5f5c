package progress.message.broker;

import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.util.LongHashTable;
import progress.message.util.PriorityQueue;
import progress.message.zclient.DebugObject;

public class OffloadedPubSubQueue extends DebugObject
{
    private MsgSaver m_saver = null;
    private IClientContext m_cc = null;

    private PriorityQueue m_queue = null;
    /**
     * Maps a sender ID to an int[14]. Indices 0-12 hold per-priority counts and index 13 holds
     * that publisher's total.
     */
    private LongHashTable m_publisherCounts = null;

    // re-usable queue elements freed by completeMessageRestore
    private Vector m_recycledQElements = null;
    private long m_maxRecycledQElementCount = 100; // max size of m_recycledQElements

    private long m_memoryLength = 0;

    synchronized long getMemoryLength()
    {
        return m_memoryLength;
    }

    OffloadedPubSubQueue(IClientContext cc, MsgSaver saver)
    {
        m_cc = cc;
        m_saver = saver;

        // the priority queue used to select the message to be restored
        m_queue = new PriorityQueue(13);
        // counts of publisher's messages offloaded for this consumer
        m_publisherCounts = new LongHashTable();
        // the elements free for re-use by enqueue()
        m_recycledQElements = new Vector();
    }

    void setCC(IClientContext cc)
    {
        m_cc = cc;
    }

    // return true iff offloaded queue is empty
    synchronized boolean isEmpty()
    {
        // Dequeued elements stay counted until completeMessageRestore. The queue can therefore be
        // empty while this still returns false.
        return m_queue.isEmpty() && m_publisherCounts.isEmpty();
    }

    synchronized boolean isEmpty(long publisher)
    {
        return m_publisherCounts.get(publisher) == null;
    }

    synchronized boolean isEmpty(byte priority, long publisher)
    {
        int[] priorityCounts = (int[]) m_publisherCounts.get(publisher);
        if (priorityCounts != null)
        {
            return priorityCounts[priority] == 0;
        }
        return true;
    }

    // Add @message to the offloaded queue and update the publisher counts;
    // returns the memory size added.
    synchronized int enqueue(IMgram message, long msgSaverOpIndx)
    {
        OffloadedPubSubMessage offloadedMsg = (OffloadedPubSubMessage)reuse();
        if (offloadedMsg != null)
        {
            offloadedMsg.repopulate(message, msgSaverOpIndx);
        }
        else
        {
            offloadedMsg = new OffloadedPubSubMessage(message, msgSaverOpIndx);
        }

        m_queue.enqueue(offloadedMsg, message.getPriority());

        int[] priorityCounts = (int[]) m_publisherCounts.get(message.
            getBrokerHandle().getSenderID());
        if (priorityCounts == null)
        {
            // the last element of priorityCounts holds the publisher's total count
            priorityCounts = new int[14];
            m_publisherCounts.put(message.getBrokerHandle().getSenderID(),
                priorityCounts);
        }
        priorityCounts[message.getPriority()]++;
        // increment the last element, ensuring it has the total number of offloaded messages for this publisher 
        priorityCounts[13]++;

        // Only the queue overhead is counted, not the message. completeMessageRestore subtracts
        // the same amount for the same element.
        int s = offloadedMsg.memoryLength() + PriorityQueue.getPriorityQueueElementSize();
        m_memoryLength += s;
        return s;
    }

    // returns the next offloaded message or null if none remain in this offloaded queue
    synchronized OffloadedPubSubMessage dequeue()
    {
        OffloadedPubSubMessage offloadedMsg = (OffloadedPubSubMessage) m_queue.
            dequeue();
        if (offloadedMsg == null)
        {
            return null;
        }

        // messages will not be removed from the map until completeMessageRestore is called,
        // to enable external methods to synchronize.
        return offloadedMsg;
    }

    // reset counters based on restoration of given message, and return the amount
    // message size that we reduced the queue length by
    synchronized int completeMessageRestore(OffloadedPubSubMessage offloadedMsg)
    {
        int[] priorityCounts = (int[]) m_publisherCounts.get(offloadedMsg.getSenderID());
        if (priorityCounts != null)
        {
            priorityCounts[offloadedMsg.getPriority()]--;
            // decrement the last element, ensuring it has the total number of offloaded messages for this publisher
            priorityCounts[13]--;
            // When a publisher's last offloaded message is restored, publishers blocked by this
            // consumer's out queue are released.
            if (priorityCounts[13] == 0)
            {
                m_publisherCounts.remove(offloadedMsg.getSenderID());
                IClientContext publisher = null;
                try
                {
                    // A publisher that is no longer registered is skipped.
                    publisher = AgentRegistrar.getAgentRegistrar().getClient(offloadedMsg.getSenderID());
                }
                catch(EClientNotRegistered cnr)
                {
                    //publisher not found
                }
                if (publisher != null)
                {
                    int state = m_cc.getState();
                    // The database-space block is released only in states 8 and 5. The
                    // flow-to-disk block is released in every state.
                    if (state == 8 || state == 5)
                    {
                        //release db space blocked publisher in out queue
                        m_cc.getOutQueue().dbSpaceReleaseBlockedPublisher(
                                publisher.getPublishLimiter(), true);
                    }
                            
                    //release FTD blocked publisher in out queue
                    m_cc.getOutQueue().flowToDiskReleaseBlockedPublisher(
                            publisher.getPublishLimiter(), true);
                }
            }
        }

        // The size must be computed before cleanup(), which drops the arrays it counts.
        int s = offloadedMsg.memoryLength() + PriorityQueue.getPriorityQueueElementSize();
        m_memoryLength -= s;

        // element is ready to be re-used
        offloadedMsg.cleanup();
        recycle(offloadedMsg);

        return s;
    }

    synchronized void reset()
    {
        // Recycled elements are kept across a reset.
        m_queue = new PriorityQueue(13);
        m_publisherCounts.clear();
        m_memoryLength = 0;
    }

    // return a re-usable queue element; may return null
    private synchronized Object reuse()
    {
        Object obj = null;

        if (!m_recycledQElements.isEmpty())
        {
            obj = m_recycledQElements.firstElement();
            m_recycledQElements.removeElement(obj);
        }

        return obj;
    }

    // the client-context is no longer using this OffloadedPubSubMessage
    // mark it as available for re-use
    private synchronized void recycle(Object obj)
    {
        // At most 100 elements are kept for reuse; extra elements are dropped.
        if (m_recycledQElements.size() < m_maxRecycledQElementCount)
        {
            m_recycledQElements.add(obj);
        }
    }
}
