/*
 * A log event that records the acknowledgement of a queue message, identified by its tracking
 * number, together with a flag saying whether a delete goes with it. Its body is written and read
 * as an 8-byte long followed by a boolean, 9 bytes in all. When the event is flushed, a guaranteed
 * ack triggers an ack-ack to the sending client. During recovery, redo replays the tracking number
 * and flag through RecoveryMgr.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IMgram;
import progress.message.util.StreamUtil;

public final class QueueMsgAckedEvt extends LogEvent
{
	private long m_msgTracking;
	private IMgram m_ack;
	private boolean m_hasDelete;
        private short m_eventType = 104;
	
	public QueueMsgAckedEvt(long msgTracking, IMgram ack, boolean hasDelete)
	{
		m_msgTracking = msgTracking;
		m_ack = ack;
		m_hasDelete = hasDelete;
	}
	
	/**
	 * Used to build an event that readBodyFromStream then fills in. m_ack stays null here, so
	 * onFlush sends nothing for an event built this way.
	 */
	public QueueMsgAckedEvt(short eventType) {	
		m_eventType=eventType;
	}
	
	long getTracking()
	{
		return m_msgTracking;
	}
	
	protected void onFlush()
	{
		// A client that is no longer registered raises EClientNotRegistered, which is caught and
		// only logged. The flush still completes.
		if (m_ack != null && m_ack.isGuarenteed())
		{
			try
			{
				AgentRegistrar.getAgentRegistrar()
					.getClient(m_ack.getBrokerHandle().getSenderID())
					.sendAckAck(m_ack);
			}
			catch(EClientNotRegistered e)
			{
				if(DEBUG) debug("Client not around for ack confirm - tracking: " + 
									(m_ack != null ? "" + m_ack.getGuarenteedTrackingNum() : "null"));
			}			
		}
	}
	
	public short type()
	{
		return 104;
	}

	//----------------------------------------------
	// size() calculations
	//----------------------------------------------

	protected int memSizeBody() {
		// 9 = 8 bytes for the long tracking number plus 1 byte for the boolean.
		return 9;  //eight for trackingNum plus one for hasDelete
	}

	//----------------------------------------------
	// persistence methods
	//----------------------------------------------
        
        public int streamSizeBody(){
            return serializedSizeBody();
        }

        public int serializedSizeBody() {
                return 9; 
        }
        
	protected void writeBodyToLog( OutputStream out, long maxbytes)
		throws IOException, ELogEventTooLong
	{
		// Throws before writing anything, so no partial body is ever written. For example,
		// maxbytes 8 throws, while 9 writes the full body.
		if(maxbytes < serializedSizeBody())
			throw new ELogEventTooLong( this );

		StreamUtil.writeLong(m_msgTracking, out);
		StreamUtil.writeBoolean(m_hasDelete, out);
	}

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        StreamUtil.writeLong(m_msgTracking, os);
        StreamUtil.writeBoolean(m_hasDelete, os);
    }

	protected void readBodyFromStream( InputStream in, boolean tteTTLConvert )
		throws IOException
	{
		// Must read in the same order as the write methods: the long first, then the boolean.
		m_msgTracking = StreamUtil.readLong(in);
		m_hasDelete = StreamUtil.readBoolean(in);
	}

	//----------------------------------------------
	// redo()
	//----------------------------------------------

	public void redo(RecoveryMgr rm)
	{
		// Only the tracking number and flag are persisted, so recovery works from these alone and
		// never from the ack mgram.
		rm.redoQueueMsgAcked(m_msgTracking, m_hasDelete, false);
	}
        
        public String toString() {
            return super.toString() + " acknowledge of queue message " + m_msgTracking;
	}
}
