package progress.message.broker;

import java.util.Iterator;

import progress.message.msg.IMgram;
import progress.message.util.MemoryUtil;

/**
 *
 * Generic class for representing any type of message published for a topic:
 * MessageBatch, GuarenteedPubSubMessage or VPubSubMessage. 
 * 
 */
public class OffloadedPubSubMessage
{
    /**
     * The base size excludes the arrays and the message, which memoryLength() and m_memorySize
     * cover.
     */
    private static final int s_OffloadedPubSubMessageSize = MemoryUtil.estimateBaseSize(OffloadedPubSubMessage.class);
    
    private long m_tracking; // tracking of single message or first message in batch
    // tracking numbers of the messages in a batch; null for a single
    // message or a batch with consecutive tracking
    private long[] m_trackingNums = null; 

    private int m_batchSize; // 1 for non-batch
    private int m_trackedSize; // size of single message or first message in batch 
    private int[] m_trackedSizes = null;
    
    // msgSaver operation index of the message
    private long m_msgSaverOpIndx; 
    
    private int m_memorySize = 0; // size of memory occupied by underlying message(s)
        
    private boolean m_guaranteed = false; // true if the single or first underlying message is guaranteed
    private long m_senderID = -1; // the senderID of the message
    private byte m_priority; // the priority of this element
    
    OffloadedPubSubMessage(IMgram message, long msgSaverOpIndx)
    {
        repopulate(message, msgSaverOpIndx);
    }

    // populate the data members when this object is created or re-used
    final synchronized void repopulate(IMgram message, long msgSaverOpIndx)
    {
        if (message.getType() != 27) // not a batch message
        {
            m_tracking = message.getBrokerHandle().getDbTracking();
            m_guaranteed = message.isGuarenteed(); // IMgram.isGuarenteed()
            m_batchSize = 1;
            m_trackingNums = null;
            m_trackedSize = message.getBrokerHandle().getTrackedSize();
        }
        else // batch message
        {
            Iterator iter = message.getBatchHandle().getBatchIterator();
            boolean firstSubMgram = true;
            IMgram subMgram = null;
            int ii = 0;

            m_batchSize = message.getBatchHandle().getBatchSize();
            m_trackingNums = null;
             
            // For batches larger than one, per-message sizes go in m_trackedSizes and
            // m_trackedSize is left unset.
            if (m_batchSize > 1)
            {
                m_trackedSizes = new int[m_batchSize];
            }
            
            while (iter.hasNext())
            {
                subMgram = (IMgram)iter.next();
            	if ( m_batchSize > 1) { m_trackedSizes[ii] = subMgram.getBrokerHandle().getTrackedSize(); }
                if (firstSubMgram)
                {
                    firstSubMgram = false;
                    m_tracking = subMgram.getBrokerHandle().getDbTracking();
                    m_guaranteed = subMgram.isGuarenteed();
                    if (m_batchSize == 1) { m_trackedSize = subMgram.getBrokerHandle().getTrackedSize(); }
                }
                else if (m_trackingNums == null)
                {
                    // record each tracking number once the batch is no longer consecutive
                    if (((m_tracking + ii) & 0xffffffffffffL) != subMgram.getBrokerHandle().getDbTracking())
                    {
                        m_trackingNums = new long[m_batchSize];
                        for (int jj = 0; jj < ii; jj++) { m_trackingNums[jj] = ((m_tracking + jj) & 0xffffffffffffL); }
                        m_trackingNums[ii] = subMgram.getBrokerHandle().getDbTracking();
                    }                                                        
                }
                else { m_trackingNums[ii] = subMgram.getBrokerHandle().getDbTracking(); }
                ii++;
            }
        }
        
        m_msgSaverOpIndx = msgSaverOpIndx;
        // This is the size of the whole message or batch, not of this element.
        m_memorySize = message.memoryLength();
        m_senderID = message.getBrokerHandle().getSenderID();
        m_priority = message.getPriority();
    }
    
    // return an estimate of memory used by this OffloadedPubSubMessage
    int memoryLength()
    {
        int result = s_OffloadedPubSubMessageSize;
        
        if (m_trackingNums != null)
        {
            result += m_trackingNums.length * 8; // length of long
        }
        if (m_trackedSizes != null)
        {
            result += m_trackedSizes.length * 4; // length of int
        }
        
        return result;
    }
    
    public void cleanup()
    {
        m_tracking = 0;
        m_trackingNums = null;
        m_batchSize = 0;
        m_trackedSize = 0;
        m_trackedSizes = null;
        m_msgSaverOpIndx = 0;
        m_memorySize = 0;
        m_guaranteed = false;
        m_senderID = -1;
        m_priority = 0;
    }
    
    public long getTracking() { return m_tracking; }
    
    public long[] getTrackingNums() { return m_trackingNums; }
    
    public int getBatchSize() { return m_batchSize; }

    public int getTrackedSize() { return m_trackedSize; }

    public int[] getTrackedSizes() { return m_trackedSizes; }

    public long getMsgSaverOpIndx() { return m_msgSaverOpIndx; }
    
    public int getMemorySize() { return m_memorySize; }

    public boolean isGuaranteed() { return m_guaranteed; }

    public long getSenderID() { return m_senderID; }
    
    public byte getPriority() { return m_priority; }
}
