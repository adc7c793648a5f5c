package progress.message.ft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.broker.SubscribeEvt;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;

/**
 * This class is designed to synchronize the subscriptions during 
 * a dynamic synchronization of a standby broker.  It encapsulates
 * the logic in which a list of subscriptions will be converted into
 * mgrams sent to the standby and then converted back on the standby
 * into the proper operations.
 */
public class SubscriptionSyncOp 
{
    /**
     * Version written in the operation header.
     */
    public static final byte VERSION = 0;
    /**
     * Stays null when the operation carries no mgram list, and execute() then does nothing.
     */
    ArrayList m_subEvts = null;
    
    private boolean m_lastChunk = false;

    /**
     * Guaranteed tracking number above which all subscriptions on the
     * standby should be deleted. 
     */
    private long m_guarTrackingNum = -1L;

    /**
     * Constructor without initializing the subscriptions to replicate
     */
    SubscriptionSyncOp()
    {
       
    }

    /**
     * Returns a boolean indicating whether this subscriptionSyncOp
     * is the final chunk of subscriptions to be synced from the active
     * broker.
     *
     * @return boolean true if this is the last chunk, false otherwise.
     */
    boolean isLastChunk()
    {
      return m_lastChunk;
    }

    /**
     * Set the guaranteed tracking number above which all subscriptions on
     * the standby should be deleted.
     */
    void setGuarTrackingNum(long guarTrkNum)
    {
      m_guarTrackingNum = guarTrkNum;
    }

    /**
     * retrieve the guaranteed tracking number above which all subscriptions on
     * the standby should be deleted.
     */
    long getGuarTrackingNum()
    {
      return m_guarTrackingNum;
    }
    
    /**
     * Constructs the SubscriptionSyncOp from a received mgram.
     * @param input the payload of the mgram
     * @param subSyncOpMgram the operation mgram holding the subscription mgrams
     * @throws IOException
     */
    SubscriptionSyncOp(DataInput input,
			 IMgram subSyncOpMgram) 
	throws IOException
    {
	super();
	// version byte, not used
	input.readByte();

	m_lastChunk = input.readBoolean();

	LinkedList subMgramList = subSyncOpMgram.getOperationHandle().getMgramList();
	if(subMgramList != null)
	{
	    Iterator subMgrams = subMgramList.iterator();
	    m_subEvts = new ArrayList(subSyncOpMgram.getOperationHandle().getMgramList().size());
	    IMgram m = null;
	    SubscribeEvt subscribeEvt = null;
	    
	    while(subMgrams.hasNext()) 
	    {
		// getting the StateEvent from the IMgrams
		m = (IMgram)subMgrams.next();
		// Every sub-mgram must carry a SubscribeEvt, or this cast throws ClassCastException.
		subscribeEvt = (SubscribeEvt)m.getStateEventHandle().getStateEvent();
		subscribeEvt.disableUsesSubscpriontTable();
		m_subEvts.add(subscribeEvt);
	    }
	}
    }
   
    /**
     * Creates the subscriptionSyncOp Mgram, with the header in the
     * payload and one state event mgram per subscription.
     * @param subscribes the SubscribeEvts to replicate
     * @param lastChunk whether this is the last chunk of subscriptions
     * @throws IOException
     */
    public static IMgram createSubscriptionSyncOpMgram(ArrayList subscribes, boolean lastChunk)
	throws IOException
    {
	IMgram mgram =MgramFactory.getMgramFactory().buildOperationMgram(FTMgramFactory.FT_OPERATION);
	DataOutput output = mgram.getPayloadOutputStreamHandle();
	// The FT op header is written before the version byte and lastChunk, matching the read order
	// of the receiving constructor.
	FTMgramFactory.addFTOpHeader(output, FTMgramFactory.OP_SUBSCRIPTION_SYNC);
	output.writeByte(VERSION);

	output.writeBoolean(lastChunk);
	
	int size = subscribes.size();
	IOperationHandle opHandle = mgram.getOperationHandle();
	SubscribeEvt subEvt = null;

	// One state-event mgram is added per subscription, in list order. The standby rebuilds
	// m_subEvts in that same order.
	for(int i=0;i<size;i++)
	{
	    subEvt = (SubscribeEvt)subscribes.get(i);
	    IMgram subMgram = 
		MgramFactory.getMgramFactory().buildStateEventMgram(subEvt, true);
	    opHandle.addMgram(subMgram);
	    
	}
	return mgram;
    }

    /**
     * Executes the synchronized subscriptions without storing them 
     * in the standby's log file.
     */
    public void execute(IFTEventProcessor ftEventProcessor) 
      throws InterruptedException
    {
        if(m_subEvts != null)
        {
            int size = m_subEvts.size();
            SubscribeEvt subEvt = null;
            
            for(int i=0;i<size;i++)
            {
                subEvt = (SubscribeEvt)m_subEvts.get(i);
                // Events are handed over in the order received and are not written to the
                // standby's log.
                ftEventProcessor.addEventNoLog(subEvt);
            }
        }
    }
}
