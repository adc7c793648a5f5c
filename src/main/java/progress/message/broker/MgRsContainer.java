package progress.message.broker;

import java.io.InterruptedIOException;
import java.util.HashSet;
import java.util.List;

import progress.message.db.EDatabaseException;
import progress.message.dbq.IQueryCancelCheck;
import progress.message.dbsc.data.IDbUndelData;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.SessionConfig;

/**
 * This class gets restored messages for a client.  
 */
public class MgRsContainer extends DebugObject
{
	/**
	 * Index of the next entry in m_clientMsgs to process. Only populateSuccessorBroker advances
	 * it, by one per entry, whether the entry was delivered, skipped or not found.
	 */
	int m_index;
	/**
	 * The size is taken once, in the constructor, so entries added to the list afterwards are
	 * never visited.
	 */
	int m_length;
	List m_clientMsgs;	// list of msg undel data
	BrokerDatabase broker_db;
	long client_id;
	IClientContext m_cc;
	MsgRestorer m_restorer = null;
	MsgSaver msgSaver;
	
	boolean DEBUG1 = (debugFlags & 0x40) > 0;
	

	public MgRsContainer(IClientContext cc, List clientMsgs)
	{
		super(DebugState.GLOBAL_DEBUG_ON ? "MgRsContainer " + cc.getId() : null);
		
		this.m_clientMsgs = clientMsgs;
		this.m_length = m_clientMsgs.size();
		this.m_cc = cc;
		this.client_id = cc.getId();
		this.msgSaver = AgentRegistrar.getAgentRegistrar().getMsgSaver();
		this.broker_db = AgentRegistrar.getAgentRegistrar().getBrokerDatabase();
		m_index = 0;
	}
	
	void setMsgRestorer(MsgRestorer restorer){
		m_restorer = restorer;
	}
	
	
	/**
	 * Get the message id of the most recent message returned from
	 * getNextMgram(). 
	 */
	long getCurrentMsgID()
	{
		// The last entry handed out is at m_index-1. For example, after the first call, m_index is 1
		// and the id of entry 0 is returned. Before any call, -1 is returned.
		if( m_index <= m_length && m_index > 0 )
		{
			IDbUndelData undel = (IDbUndelData) m_clientMsgs.get(m_index-1);
			return undel.getMessageId();
		}
		else
		{
			return -1;	
		}
		
	}

	
	/**
	 * retrieve the next undelivered message from the broker database for the cc 
	 * @param chk the query cancel check, used for interrupting a query, could be null. 
	 * @returns the next restored message as an IMgram, null if no more or failed to retrieve
	 * @throws EDatabaseException failure to get the info from the broker database
	 * @throws InterruptedIOException if the query is cancelled
	 */
	IMgram getNextMgram(IQueryCancelCheck chk) 
		throws EDatabaseException, InterruptedIOException, InterruptedException
	{
		
		IMgram m = null;
		// cc comes from the restorer, not from m_cc. When it is null, there is no doubt manager
		// and no pending-guaranteed check.
		IClientContext cc = (m_restorer == null) ? null : m_restorer.getCC();
		// obtain the ref to the doubt mgr if there is a cc 
		ICCGuarDoubtManager dm = getDm(cc);
		
		IDbUndelData undel;  // undelivered data of the current message
		long seq;  	// the sequence number of this message in the broker database
		long mid;   // the message id of this message
		boolean set_successor; // true if this message is a successor
		boolean fromRemoteBroker;

		int size = 0;
		boolean skip = false;	// true if the message should not be delivered
		// while there are more messages left to deliver
		while( m == null && m_index < m_length )
		{
			// retrieve the next message from the undelivered list and 
			// 		get its sequence number and id.
			undel = (IDbUndelData) m_clientMsgs.get(m_index); 
			seq = undel.getSequenceNumber();
			mid = undel.getMessageId();
			set_successor = undel.getRedelivery();
			fromRemoteBroker = undel.getFromRemoteBroker();

			size = undel.getMessageSize();
			// skip is reset for every entry, so one skipped entry does not carry over to the next.
			skip = false;
			
			// A null result means this entry was skipped or not found; the loop goes on until a
			// message is returned or the list ends.
			m = retrieveMgramPopulateSuccess(cc, chk, dm, fromRemoteBroker, mid, seq, set_successor, size, skip, undel);
	
		}
		return m;
	}

	/**
	 * Returns null when the entry is skipped or the database returns no mgram. In every case,
	 * populateSuccessorBroker consumes the entry.
	 */
	private IMgram retrieveMgramPopulateSuccess(IClientContext cc,
			IQueryCancelCheck chk, ICCGuarDoubtManager dm,
			boolean fromRemoteBroker, long mid, long seq,
			boolean set_successor, int size, boolean skip, IDbUndelData undel) 
				throws InterruptedException, InterruptedIOException, EDatabaseException
	{
		IMgram m = null;
		
		skip = isSkip(mid, seq, skip);
		
		
		// if this message should not be delivered
		if( skip || ( cc!= null && cc.getPendingGuar(mid) != null ))
		{	
			// Entries beyond the max sequence number, or already pending as guaranteed on cc, are
			// reported to the restorer instead of read from the database.
			m = null; // no message to get by returning null below 
			
			m_restorer.messageSkipped( mid, seq );
		}
		else
		{
			// get the message from the broker db by msg reference.
			m = broker_db.getMgram( chk, undel.getDbRef(), seq, mid, undel.getMgram()  );
			
			// if we successfully got a message, set consistency flag
			if( m != null )
			{                           // This memory will now be tracked
				// The size recorded in the undelivered data is what gets tracked, not a size
				// measured on the mgram.
				m.getBrokerHandle().setTrackedSize( size );
				
				boolean needsGuaranteed = isNeedsGuaranteed(m);
					
				populateGuarFormatIncorrect(m, needsGuaranteed);
			}
		}
		
		// Set if the message should be delivered as a successor.
		// Also set a subject filter if there is one in the database.
		populateSuccessorBroker(dm, fromRemoteBroker, m,  set_successor, undel);
		return m;
	}

	/**
	 * Only a non-durable subscriber can get false here. It gets true only with XOnce, a client
	 * session version of 28 or more, and a non-persistent replicated message. Every other path
	 * returns true.
	 */
	private boolean isNeedsGuaranteed(IMgram m) 
	{
		boolean needsGuaranteed;
		if( m_cc.isDurable() )
		{
			needsGuaranteed = true;
		}
		else if( SessionConfig.isNonDurableSubscriber( m_cc.getAppid() ) )
		{
			if( m_cc.isXOnce() && 
				m_cc.getClientSessionVer() >= 28 &&
				m.isNonPersistentReplicated ())
			{
				needsGuaranteed = true;
			}
			else
			{
				needsGuaranteed = false;
			}
		 }
		 else
		 {
			if( InterbrokerHook.isSet() && InterbrokerHook.isNeighbor( client_id ))
			{
				needsGuaranteed = true;
			}
			else
			{
				needsGuaranteed = true; // we'll just make all db messages guaranteed.
			}
		 }
	
		return needsGuaranteed;
	}
	
		// if we're using the doubt manager, only need to add ack if message isn't going to be a successor.
	private void populateSuccessorBroker(	ICCGuarDoubtManager dm, 
											boolean fromRemoteBroker, 
											IMgram m, 
											boolean set_successor, 
											IDbUndelData undel) 
	{
		if( m != null )
		{	
			if( set_successor )
			{
				m.setSuccessor( true );
			}
			else
			{
				// Only non-successor messages are recorded with the doubt manager.
				if( dm != null ) dm.addRestoredFromDb( undel.getMessageId() );
			}
			
			HashSet undelSubjectsIds = undel.getUndelSubjectIds();
			if(  undelSubjectsIds != null )
			{
				m.getBrokerHandle().addSubjectFilter( 
					m_cc.getSubjectFilterId(),
					new TrackedSubjectFilter( undelSubjectsIds ) );
			}
			
			if( fromRemoteBroker )
			{
				m.getBrokerHandle().setFromRemoteBroker( fromRemoteBroker );
			}
			
			
		}
		// This runs even when m is null, so skipped and missing entries are consumed too.
		undel.setMgram( null ); // mgram not needed anymore, let it get GC'ed
		m_index++;  // move to next msg
	}

	/**
	 * Decide if the message should not be delivered to the client
	 */
	private boolean isSkip(long mid, long seq, boolean skip) 
	{
		
		// if max database sequence number is set, and this msg's
		//		seq number is greater than them, then don't deliver
		long maxDBSequenceNumber = m_restorer.getMaxDBSequenceNumber();
		// A max of -1 means no limit. A seq equal to the max is still delivered; only a larger seq
		// is skipped.
		if( maxDBSequenceNumber > -1L
			&& maxDBSequenceNumber < seq )
		{
			if( DEBUG ) debug( "Skipping msgId= "+mid+" seq= "+seq+" > max db seq#" );
			skip = true; // skip sending this message
		}		
		return skip;
	}

	/**
	 * The flag only marks a mismatch between the expected and actual guaranteed state. The message
	 * is still returned either way.
	 */
	private void populateGuarFormatIncorrect(IMgram m, boolean needsGuaranteed) 
	{
		// set consistency flag.  this flag is a hint as to whether 
		//		the message retrieved is an expected type.
		
		if( needsGuaranteed )
		{
			if( !m.isGuarenteed() )
			{	// message is not guaranteed when is should be 
				m.getBrokerHandle().setGuarFormatIncorrect(true);
			}
		}
		else
		{
			// message is guaranteed when it shouldn't be
			if( m.isGuarenteed() )
			{
				m.getBrokerHandle().setGuarFormatIncorrect(true);
			}
		}
	}

	/**
	 * get the doubt manager, may be null if no cc
	 */
	private ICCGuarDoubtManager getDm(IClientContext cc) {
		ICCGuarDoubtManager dm = null;
		if( cc != null )
		{
			dm = cc.getGuarDoubtManager();
		}
		
		return dm;
	}

	void close()
	{
		if( DEBUG1 ) debug( "NumMessages= "+m_length );
		
		m_cc = null;
	}
	

	/**
	 * Counts every entry in the list, including ones that end up skipped.
	 */
	int length()
	{
		return m_length;
	}



}
