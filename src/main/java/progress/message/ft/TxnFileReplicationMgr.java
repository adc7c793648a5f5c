package progress.message.ft;

import com.bradetec.mq.components.BrokerComponent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.EBrokerAborted;
import progress.message.broker.LogInputStream;
import progress.message.broker.LogOutputStream;
import progress.message.broker.LogStreamFile;
import progress.message.broker.TxnContentMgrFile;
import progress.message.broker.prAccessor;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.util.IndexedList;
import progress.message.util.server.LongHolder;
import progress.message.zclient.DebugObject;

/**
 * This class is responsible for replicating permanent file based transactional messages to
 * the standby broker.
 *  
 */

public class TxnFileReplicationMgr extends DebugObject
{
  /**
   * A list of TxnFileHandles... there is one for every transaction that
   * has been or is in the process of being replicated.
   */
  private IndexedList    m_txns = new IndexedList();

  /**
   * Set to indicate that the OperationHandle representing the replication
   * should be send synchronously to the standby.
   */
  public static final short SYNC_REPLICATION_FLAG = 1;

  /**
   * Set to indicate that the OperationHandle representing the replication
   * should be hint to the standby that all pending files associated with 
   * this tid should be deleted.
   */
  public static final short FIRST_MESSAGE_FLAG = 2;

  TxnFileReplicationMgr()
  {
    super("TxnFileReplicationMgr");//$NON-NLS-1$
  }

  /**
   * Delete all disk resident txn files
   */
  public void deleteAllDiskResidentTxnFiles()
  {
    // Handles are closed and dropped first, so no stream stays open on a file being removed.
    closeAllReplicatedFiles();

    // open directory
    File dir = new File(Config.TXN_FILE_PATH);
    File[] files = dir.listFiles();

    String txnFilenamePrefix = "Txn";//$NON-NLS-1$

    if (files != null)
    {
      int i = 0;
      int size = files.length;
      File f = null;
      for ( ; i < size; ++i)
      {
        f = files[i];
        // Only names starting with "Txn" are removed; other files in the directory are kept.
        if (f.getName().startsWith(txnFilenamePrefix))
        {
          if (DEBUG)
          {
            debug("deleting " + "f.getName(): " +
                                                     f.getName() + " f.length " +
                                                     f.length());
          }
          boolean rc = f.delete();
          // A failed delete leaves the file in place and is only logged.
          if (!rc && DEBUG)
          {
            debug("delete " + f.getName() + " failed.");//$NON-NLS-1$//$NON-NLS-2$
          }

        }
      }
    }
  }

  public void closeReplicatedFile(int tid)
  {
    // get TxnFileHandle from tid
    TxnFileHandle file = (TxnFileHandle) m_txns.get(tid);

    // if found, then close underlying file
    if (file != null)
    {
      file.closeMsgFile();
    }

    // Removed even when no handle existed, so the next mgram for this tid starts a fresh handle.
    removeTxnFileHandle(tid);
  }

  public void closeAllReplicatedFiles()
  {
    Enumeration e = m_txns.elements();
    while (e.hasMoreElements())
    {
      TxnFileHandle f = (TxnFileHandle) e.nextElement();
      f.closeMsgFile();
    }

    m_txns.clearList();
  }

  /**
   * This method operates synchronously in the callers thread.
   */
  public void deleteTxnFile(int tid)
  {
    try
    {
      // get TxnFileHandle from tid
      TxnFileHandle file = getTxnFileHandle(tid);

      // delete file
      file.closeMsgFile();
      // getTxnFileHandle creates a handle if none exists, so this also removes a file left from an
      // earlier run. The finally block drops the handle even if closing or deleting throws.
      file.delete();
    }
    finally
    {
      // remove TxnFileHandle from list
      removeTxnFileHandle(tid);
    }

  }

  /**
   * This method operates synchronously in the callers thread.
   */
  public void onReplicatedMgram(int tid, short flags, IOperationHandle handle, long replicationGuarTrk)
  {
    TxnFileHandle file = null;
    // first_message_flag delete any past output files that could be
    // associated with this tid
    if ((flags & SYNC_REPLICATION_FLAG) == SYNC_REPLICATION_FLAG &&
        (flags & FIRST_MESSAGE_FLAG) == FIRST_MESSAGE_FLAG)
    {
      deleteTxnFile(tid);
    }

    try
    {
      // get TxnFileHandle from tid
      file = getTxnFileHandle(tid);

      // write the mgram and logtrackingnumber
      file.onReplicatedMgram(handle);

    }
    catch (IOException ioe)
    {
      // An I/O failure aborts the broker; EBrokerAborted is swallowed so the acknowledgement and
      // close below still run.
      try
      {
        ioe.printStackTrace();
        BrokerComponent.getBrokerComponent().abort(prAccessor.getString("STR259"), ioe, 1); //$NON-NLS-1$
      }
      catch (EBrokerAborted eba)
      {
      }
    }
    finally
    {
      // acknowledge the replicated mgram to the active
      if (replicationGuarTrk != -1 )
      {
        AgentRegistrar.getAgentRegistrar().getReplicationManager().acknowledge(replicationGuarTrk);
        if (DEBUG)
        {
          debug("onReplicatedMgram acknowledged: " + replicationGuarTrk); //$NON-NLS-1$
        }

      }

      // If this operation handle represents the replication of entire
      // file (as opposed to  partial) close the file.
      if ((flags & SYNC_REPLICATION_FLAG) == SYNC_REPLICATION_FLAG && file != null)
      {
        if (DEBUG)
        {
          debug("onReplicatedMgram closing the file for tid : " + tid); //$NON-NLS-1$
        }
        closeReplicatedFile(tid);
      }
    }

  }

  /**
   * Given a tid allocates or retrieves the TxnFileHandle for this tid from
   * the list of pending TxnFileHandle in progress
   */
  private TxnFileHandle getTxnFileHandle(int tid)
  {
    TxnFileHandle file = (TxnFileHandle ) m_txns.get(tid);
    if ( file == null )
    {
      file = new TxnFileHandle(tid);
      // Handles are created lazily; the file itself is opened only on the first write.
      m_txns.appendNoDup(tid, file);
    }
    return file;
  }

  private void removeTxnFileHandle( int tid)
  {
    m_txns.remove(tid);
  }

  class TxnFileHandle
  {
    int m_tid = -1;
    private LogStreamFile m_msgFile = null;
    private File m_msgFileName = null;
    private OutputStream m_os = null;

    TxnFileHandle(int tid)
    {
      m_tid = tid;
    }

    /**
     * Writes each replicated mgram together with its original tracking
     * number to the transaction file.
     */
    void onReplicatedMgram(IOperationHandle handle) throws IOException
    {
      IMgram m = null, txwrapper=null;
      IOperationHandle txwrapperop = null;
      long origTracking = -1;

      // open the msg file if not already opened
      openMsgFile(true);

      // Each entry is a wrapper built by TxnFileReplicationOutputStream.write: its payload starts
      // with the original tracking number and its handle holds exactly one replicated mgram.
      for ( Iterator it = handle.getMgramList().iterator(); it.hasNext();)
      {
        txwrapper = (IMgram) it.next();
        txwrapperop = txwrapper.getOperationHandle();
        m = (IMgram) txwrapperop.getMgramList().getFirst();
        m = m.getReplicatedMgramHandle().getReplicatedMgram();

        // get the original trk value in the payload
        ObjectInput oi = txwrapper.getPayloadInputStreamHandle();
        origTracking = oi.readLong();

        if (DEBUG)
        {
          debug("onReplicatedMgram tid = "+ m_tid + " type " +m.getType()); //$NON-NLS-1$  //$NON-NLS-2$
        }

        // finally write out the replicated mgram and tracking#
        TxnContentMgrFile.serialize(m_os, origTracking, m);
      }
      // Flushed and synced once per chunk, not per mgram; a failure here goes to the caller as
      // a failed write does.
      m_os.flush();
      m_msgFile.sync();
    }

    /**
     * Closes and deletes the transaction file of this tid.
     */
    void delete()
    {
      if (DEBUG)
      {
        debug("delete tid = "+ m_tid); //$NON-NLS-1$
      }
      synchronized (this)
      {
        if ( m_msgFile != null )
        {
          try
          {
            m_msgFile.close();
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
        }

        // With no file opened yet, the name is still derived from the prefix and tid, so a file
        // from an earlier run is removed.
        if (m_msgFileName == null)
        {
          m_msgFileName = new File(Config.TXN_FILE_FULLPATH_PREFIX +
                                   m_tid);
        }
        if (m_msgFileName.exists())
        {
          m_msgFileName.delete();
        }
        if (DEBUG)
        {
          debug("Deleted ");//$NON-NLS-1$
        }
      }
    }

    /**
     * Closes the transaction file of this tid, if open.
     */
    private void closeMsgFile()
    {
      if (DEBUG)
      {
        debug("closeMsgFile tid = "+ m_tid);//$NON-NLS-1$
      }
      if (m_msgFile == null)
      {
        return;
      }
      try
      {
        m_msgFile.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      // Cleared so the next openMsgFile reopens and rescans the file.
      m_msgFile = null;
    }

    /**
     * This reads through an existing file and searches for the last valid
     * mgram that appears in the file. Thereafter it validates if the
     * transaction EOF is there and positions the output stream accordingly.
     * If the EOF marker is not found, the async replication had broken
     * off in the middle when the failover occurred... hence it seeks to
     * right after the last message in the file so that the subsequently
     * arriving remaining mgrams that were part of that transaction (which
     * have not been processed before) could be serialized to this file
     *
     */
    private void openMsgFile(boolean append) throws IOException
    {
      long pos = 0;
      LongHolder origTrackingHolder = new LongHolder(-1);
      IMgram m = null;
      // An already open file is neither rescanned nor repositioned.
      if (m_msgFile == null)
      {
        m_msgFileName = new File(Config.TXN_FILE_FULLPATH_PREFIX + m_tid);
        m_msgFile = new LogStreamFile(Config.TXN_FILE_FULLPATH_PREFIX + m_tid);
        m_os = m_msgFile.getOutputStream();
        if (append)
        {
          try
          {
            InputStream is = m_msgFile.getInputStream();
            pos = ((LogInputStream) is).getFilePointer();
            while(true)
            {
              m = TxnContentMgrFile.unserialize(is, origTrackingHolder);
              if (m.getBrokerHandle().isTxnEOFMarker())
              {
                // The finally block still runs on this return, so the stream is positioned at the
                // start of the EOF marker and later writes overwrite it.
                return;
              }
              // pos advances only past complete non-marker mgrams.
              pos = ((LogInputStream) is).getFilePointer();
            }
          }
          catch (IOException ioex)
          {
          }
          catch (Throwable re)
          {
            re.printStackTrace();
          }
          finally
          {
            closeMsgFile();
            // Reopening without append skips the scan, so this call does not recurse again.
            openMsgFile(false);
            // seek
            ((LogOutputStream) m_os).seek(pos);
          }
        }
      }
    }
  } // class TxnFileHandle

}
