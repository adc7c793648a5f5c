package progress.message.ft;

import java.io.IOException;
import java.io.ObjectOutput;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.zclient.DebugObject;

/**
 * Replicates the messages of a file based transaction to the standby.
 * Each written mgram is wrapped in a wrapper mgram that carries the
 * original tracking number in its payload; the wrappers are aggregated
 * into a replication mgram for the transaction.
 */

public class TxnFileReplicationOutputStream extends DebugObject
{
  /**
   * The transaction id associated with this stream.
   */
  private int m_tid;

  /**
   * The current aggregate replication mgram and its operation handle.
   */
  IOperationHandle        m_replicateHandle = null;
  IMgram                  m_replicateMgram  = null;

  /**
   * The previous operpation handle is full and we don't want to grow it
   * larger than REPLICATION_CHUNK_SIZE
   */
  boolean                  m_flushNext = false;

  /**
   * Set until the first replication mgram for this tid has been created
   */
  boolean                  m_first = true;
  
  /**
   * Reference the ReplicationManger singleton
   */
  ReplicationManager       m_replMgr;

  /**
   * Used to indicate whether this is an outputstream that
   * is constructed for replication for the entire set of files that
   * that need to be replicated (for dynamic synchronization.
   */
  boolean m_dynSyncReplicationStream = false;

  /**
   * Indicates the reason why this replication is being done.  Used to
   * determine what set of actions need to be done on the standby
   */
  private short            m_initialflags = 0;

  public TxnFileReplicationOutputStream(int tid, boolean dynSyncReplicationStream)
  {
    super("TxnReplicationOutputStream"); //$NON-NLS-1$
    m_tid = tid;
    m_replMgr = AgentRegistrar.getAgentRegistrar().getReplicationManager();

    m_dynSyncReplicationStream = dynSyncReplicationStream;

    if (m_dynSyncReplicationStream )
    {
      // Set for every chunk of a dynamic sync stream, so the standby closes the file after each
      // chunk.
      m_initialflags |= TxnFileReplicationMgr.SYNC_REPLICATION_FLAG;
    }
  }

  /**
   * Sends the pending replication mgram, if any, synchronously to the
   * standby.
   */
  public void flush()
  {
    flush(true);
  }

  /*
   * Add the mgram with its original tracking number to the replication mgram.
   */
  public void write(long origTracking, IMgram m)
  {
    IMgram         txwrapper=null;
    IOperationHandle txwrapperop = null;
    short flags = m_initialflags;

    // A chunk that crossed the size limit is sent asynchronously only once another mgram arrives,
    // so the final chunk is left for flush() to send synchronously.
    if (m_flushNext)
    {
      flush(false);
    }

    if (m_replicateHandle == null)
    {
      // Only the very first chunk of the tid gets this flag; together with the sync flag it makes
      // the standby delete the old file.
      if ( m_first )
      {
        // set the flag so that if this is the first operation handle for this
        // transactionID we have a past set of files associated with this tid that
        // need to be deleted
        flags |= TxnFileReplicationMgr.FIRST_MESSAGE_FLAG;
        m_first = false;
      }

      m_replicateMgram = FTMgramFactory.createReplicateTxnMgramOp(m_tid, flags);
      m_replicateHandle = m_replicateMgram.getOperationHandle();
    }

    // build the wrapper carrying the original tracking number
    txwrapper = MgramFactory.getMgramFactory().buildOperationMgram(24);
    try
    {
      // write the original tracking number
      ObjectOutput oo = txwrapper.getPayloadOutputStreamHandle();
      oo.writeLong(origTracking);
      oo.close();
    }
    catch ( IOException ioe)
    {
    }

    txwrapperop = txwrapper.getOperationHandle();
    // add the mgram to the replication wrapper
    txwrapperop.addMgram(MgramFactory.getMgramFactory().buildReplicatedMgram(m,true));

    // aggregate the messages subject to a buffer size limit
    m_replicateHandle.addMgram(txwrapper);

    // The size is checked after adding, so a chunk can exceed REPLICATION_CHUNK_SIZE by up to one
    // wrapper.
    if (m_replicateHandle.getMgramListNetworkLength() > Config.REPLICATION_CHUNK_SIZE)
    {
      // replicate the aggregate on the next write
      m_flushNext = true;
    }
  }

  private void flush(boolean sync)
  {
    boolean interrupted = false;
    // Does nothing when no chunk is pending, so repeated flushes are harmless.
    if (m_replicateMgram != null )
    {
      if (sync)
      {
        try
        {
          if (DEBUG)
            debug("sending replicated filebased mgram synchronously m_tid: "+ m_tid);
          m_replMgr.replicateMgramSynchronously(m_replicateMgram);
        }
        catch (InterruptedException e)
        {
         interrupted = true;
        }
      }
      else
      {
        if (DEBUG)
          debug("sending replicated filebased mgram asynchronously m_tid: "+m_tid);
        m_replMgr.replicateMgram(m_replicateMgram);
      }

      // Cleared even if a synchronous send was interrupted, so that chunk is not resent; the next
      // write starts a new chunk without the first flag.
      m_replicateMgram = null;
      m_replicateHandle = null;
      m_flushNext = false;
    }
    if (interrupted)
    {
      // The interrupt is restored only after the state is reset.
      Thread.currentThread().interrupt();        
    }
  }
}
