package progress.message.broker;

import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import progress.message.client.EGeneralException;
import progress.message.db.EDatabaseException;
import progress.message.dbq.IQueryCancelCheck;
import progress.message.dbsc.data.IDbUndelData;
import progress.message.zclient.DebugObject;

/**
 * This class manages the state of on-going redelivery ALOs that represent 
 * restore messages from the DB to clients and brokers.
 */
public class MsgRestoreMgr extends DebugObject
{

  /**
   * Maps Long cid to RestoreData. This map is also the lock for both maps here.
   */
  private HashMap m_currentRestorers = new HashMap();
  /**
   * Holds end events replayed before any restore for that cid was known. They are applied once, in
   * recoverRedeliveries.
   */
  private HashMap m_recoveredEndRestores = new HashMap(); //cid -> rid
  private AgentRegistrar m_reg;
  private LogManager m_logMgr;
  private BrokerDatabase m_brokerDb;
  private MsgSaver m_msgSaver;
  
  public MsgRestoreMgr()
  {
    super("MsgRestoreMgr");

    m_reg = AgentRegistrar.getAgentRegistrar();    
    m_logMgr = m_reg.getLogManager();
    m_brokerDb = m_reg.getBrokerDatabase();
    m_msgSaver = m_reg.getMsgSaver();
    
    if (checkDebugFlags(64))
      debug("Started ");
  }

  /**
   * Keep track of clients that are doing ALO restore from DB.
   * Write an MsgRestoreBeginEvt.
   */
  
  public void beginRestore(IClientContext cc, boolean remote, boolean SMO, boolean replicateOnly)
  {
    long cid = cc.getId();
    LogEvent evt = null;
    
    if (DEBUG)
      debug("beginRestore cid= " + cid + " remote= " + remote + " SMO= " + SMO + " " + cc.getAppid());
    
    synchronized (m_currentRestorers)
    {
      RestoreData rdat =(RestoreData) m_currentRestorers.get(new Long(cid));
      if (rdat != null && DEBUG)
        debug("beginRestore: cid " + cid + " already exists; overwriting restore state ");
      
      // The log sequence number becomes the restore id. Redo treats a larger rid as the newer
      // restore.
      long id = m_logMgr.getSeqNo();
      int size = Config.GUAR_QUEUE.SIZE;
      rdat = new RestoreData(cid, id, remote, SMO, size);
      rdat.replicateOnly = replicateOnly;
      evt = new MsgRestoreBeginEvt(cid, id, remote, SMO, size);
      evt.setReplicateOnly(replicateOnly);
      // Any earlier restore for this cid is replaced, so only the latest rid is tracked.
      m_currentRestorers.put(new Long(cid), rdat);
    }
    
    // The event is logged outside the lock. The second argument is false for replicate-only
    // events.
    if (evt != null)
      m_logMgr.addEvent(evt, !evt.isReplicateOnly());
  }
  
 /*
  * Remove a client from the MsgRestoreMgr in-progress restore list.
  * Write an MsgRestoreEndEvt.
  */
  
  public void endRestore(long clientId)
  {
    LogEvent evt = null;   
    RestoreData rdat = null;
    
    if (DEBUG)
      debug("endRestore cid= " + clientId);
      
    synchronized (m_currentRestorers)
    {
      rdat = (RestoreData) m_currentRestorers.get(new Long(clientId));                
    }
    
    // An unknown cid writes no event and only produces debug output.
    if (rdat != null)
    {
      evt = new MsgRestoreEndEvt(rdat.m_cid, rdat.m_rid);
      evt.setReplicateOnly(rdat.replicateOnly);
      m_logMgr.addEvent(evt, !rdat.replicateOnly); 
      // Removed only after the end event is added. A snapshot taken in between still includes this
      // restore.
      synchronized (m_currentRestorers) { m_currentRestorers.remove(new Long(clientId));}           
    }
    else if (checkDebugFlags(64))    
      debug("EndRestore; cid not found " + clientId);
  }  

  /*
   * At log recovery: use the m_recoveredEndRestores map to purge all restores marked
   * as 'completed' and then redeliver all Messages, belonging to the corresponding clients,
   * specified in the redelivery state contained in m_currentRestorers.
   */

  public void recoverRedeliveries(boolean recoveryFromLog)
  {
    synchronized (m_currentRestorers)
    {
      if (checkDebugFlags(64))    
        debug("recoverRedeliveries: starting: m_recoveredEndRestores.size= " + m_recoveredEndRestores.size() + 
              " m_currentRestorers.size= " + m_currentRestorers.size()  + " recoveryFromLog= " + recoveryFromLog);
      
      //purge all complete restores from m_currentRestorers
      Iterator it = m_recoveredEndRestores.keySet().iterator();
      while (it.hasNext())
      {
        Long cidL = (Long)it.next();
        RestoreData rdat = (RestoreData) m_currentRestorers.get(cidL);
        if (rdat != null)
        {
          long rid = ((Long) m_recoveredEndRestores.get(cidL)). longValue();
          if (rid == rdat.m_rid) 
            m_currentRestorers.remove(cidL);
        }
      }
      // Cleared so these end records are not applied a second time.
      m_recoveredEndRestores.clear();
      
      if (checkDebugFlags(64))    
        debug("recoverRedeliveries: applied recoveredEndRestores: " + " m_currentRestorers.size= " + m_currentRestorers.size());    
      
      //now try to actually re-send the ALO (and SMO) messages
      // clone m_currentRestorers, and remove RestorerData, as they are processed. An exception 
      // could occur at anytime and we don't want to lose track of what remains to be processed.
      
      it = ((HashMap) m_currentRestorers.clone()).values().iterator();
      while(it.hasNext())
      {
        RestoreData rdat = (RestoreData) it.next();
        IClientContext cc = null;
        try{cc = m_reg.getClient(rdat.m_cid);}
        catch(EClientNotRegistered ex) //cid is gone
        {m_currentRestorers.remove(new Long(rdat.m_cid));continue;}
        
        if (checkDebugFlags(64) && cc != null)
          debug("recoverRedeliveries: recovered " + rdat.m_cid + " state= " + cc.getState() + " " + cc.getAppid()); 
        
        if (recoveryFromLog)
        {
          if (setRedeliveries(rdat))
            m_currentRestorers.remove(new Long(rdat.m_cid));           
        }
        else if (cc.isXOnce())
          continue;
        else //presumably this is recovery from Sync so recover non-XOnce
        {
          if (setRedeliveries(rdat))
            m_currentRestorers.remove(new Long(rdat.m_cid)); 
        }
      }
      
      if (checkDebugFlags(64))    
        debug("recoverRedeliveries complete; m_currentRestorers.size= " + m_currentRestorers.size());  
    }
  }
  
  /*
   * Mark the in-doubt messages of a restoring client as redelivered, in batches,
   * until the client's maximum in-doubt size is reached or no messages remain.
   * False if an error stopped it, so that the restore state is kept.
   */
  private boolean setRedeliveries(RestoreData rdat)
  {
    int restoreMsgsCt = Config.RESTORE_MSGS_COUNT;
    // A configured count of 0 means the default batch size of 400.
    if (restoreMsgsCt == 0)
      restoreMsgsCt = 400;
      
    MsgRestorePos pos = new MsgRestorePos();
    MsgRestorePos rpos = new MsgRestorePos(); //for SMO-remote pub's 
    
    // Start after the highest message id removed by subscription deletion. Only the id moves,
    // because the seqno is still -1.
    long msgId = AgentRegistrar.getAgentRegistrar().getDeleteSubscriptionManager().getMaxDeleteMsgId(rdat.m_cid);
    if (msgId > -1)
    {
      pos.update(msgId, pos.getSeqno());
      rpos.update(msgId, rpos.getSeqno());
    }

    try{
    
      List undelBatch = null;
      int totsize = 0, ctRedelivered = 0, ctProcessed = 0;
      boolean continueRestore = true;
     
      while(continueRestore)
      {
      
        if (rdat.m_SMO) //is SMO so use SMO restore
          undelBatch = m_brokerDb.restoreMsgsForSMODurable(new IQueryCancelCheck()
          {
            // The query is never cancelled, so each batch runs to completion.
            public boolean cancelQuery() {return false;} //never canceled here
            public void beginDbWork(){}
            public void endDbWork(){}
          }, rdat.m_cid, rdat.m_remote, pos, rpos, restoreMsgsCt, false, 0);
        
        else //is ALO so use ALO restore
        {
          undelBatch = m_brokerDb.restoreMsgs(new IQueryCancelCheck()
          {
            public boolean cancelQuery() {return false;} //never canceled here
            public void beginDbWork(){}
            public void endDbWork(){}
          }, rdat.m_cid, pos, restoreMsgsCt, false, 0);
        }
          
        // A null batch means no more messages, so the restore ends here.
        if (undelBatch == null)
        {
          continueRestore = false;
          break;
        }
        
        Iterator undelIt = undelBatch.iterator();
        while(undelIt.hasNext())
        {
          IDbUndelData undel = (IDbUndelData) undelIt.next();
          
          // Stops before any message that would bring the total to the in-doubt limit or past it.
          // With a limit of 1000 and 900 already counted, a 100-byte message stops the restore.
          if ((undel.getMessageSize() + totsize) >= rdat.m_maxSizeInDoubt)
          {
            continueRestore = false;
            break;
          }
          
          ctProcessed++;
          totsize = totsize + undel.getMessageSize();
          
          // Only messages not already marked as redelivered are updated and counted.
          if (!undel.getRedelivery())
          {
            m_msgSaver.updateMsg(rdat.m_cid, undel.getMessageId(), undel.getMessageId(), null, true);
            ctRedelivered++;
          }
          
          // Remote-broker publications for SMO advance rpos and all others advance pos. The next
          // query starts from these positions.
          if (rdat.m_SMO && undel.getFromRemoteBroker()) 
            rpos.update(undel.getMessageId(), undel.getSequenceNumber());         
          else
            pos.update(undel.getMessageId(), undel.getSequenceNumber());
        } //while undelIt hasNext
        
        // A batch shorter than the requested count is the last one.
        if (undelBatch.size() < restoreMsgsCt) //if this batch is already less than RESTORE_MSGS_COUNT, it's the last
          break;
      } //while continueRestore
      
      if (checkDebugFlags(64))    
        debug("recoverRedeliveries: cid= " 
          + rdat.m_cid + " numProcessed= " + ctProcessed + " numRedelivered= " + ctRedelivered + " sizeProcessed= " + totsize);
      return true;
    }//try
    catch (EDatabaseException edbx){edbx.printStackTrace();}
    catch (EGeneralException egx){egx.printStackTrace();}
    catch (InterruptedException ie){ie.printStackTrace();} 
    catch (InterruptedIOException ex){ex.printStackTrace();}  
    return false;
  }


  /**
   * Redo MsgRestoreBeginEvt.
   */
  public void redoMsgRestoreBeginEvt(MsgRestoreBeginEvt evt)
  {
    if (DEBUG)
      debug("redoMsgRestoreBeginEvt starting: cid= " +evt.getCid() + " rid= " + evt.getRestoreId());
    
    synchronized (m_currentRestorers)
    {
      long cid = evt.getCid();
      RestoreData rdat = null;
      
      rdat = (RestoreData) m_currentRestorers.get(new Long(cid));
      if (rdat != null)
      {
        // The same rid is a duplicate replay and is ignored. An older rid leaves the newer state
        // as it is. Only a newer rid replaces the state.
        if (evt.getRestoreId() <= rdat.m_rid)
        {
          long rid = evt.getRestoreId();
          if (rid == rdat.m_rid)
            return;
          else if (checkDebugFlags(64))    
            debugData(cid, evt, rdat);
        }
        else
        {
          //only this branch clobbers rdat 
          rdat = new RestoreData(evt.getCid(), evt.getRestoreId(), evt.getRemote(), evt.getSMO(), evt.getSize());
          m_currentRestorers.put(new Long(cid), rdat); 
        }
      }
      else
      {
        rdat = new RestoreData(evt.getCid(), evt.getRestoreId(), evt.getRemote(), evt.getSMO(), evt.getSize());
        m_currentRestorers.put(new Long(cid), rdat); 
      }
    }
  }
  
  private void debugData(long cid, MsgRestoreBeginEvt evt, RestoreData rdat)
  {
    if (checkDebugFlags(64))    
      debug("redoMsgRestoreBeginEvt: RestoreData exists for a newer rid: cid= " + cid + " rid= " + rdat.m_rid + " evt= " + evt.toString());
  }

  /**
   *  Redo MsgRestoreEndEvt.
   */
  
  public void redoMsgRestoreEndEvt(MsgRestoreEndEvt evt)
  {
    synchronized (m_currentRestorers)
    {
      long cid = evt.getCid();
      RestoreData rdat = (RestoreData) m_currentRestorers.get(new Long(cid));
      
      // With no restore known yet, the rid is kept so recoverRedeliveries can purge a begin
      // replayed later. A second end for the same cid overwrites the first.
      if (rdat == null) //put the rid of this complete restore into a list for later
        m_recoveredEndRestores.put(new Long(cid), new Long(evt.getRestoreId()));
        
      else if (evt.getRestoreId() == rdat.m_rid)
        m_currentRestorers.remove(new Long(cid)); 
        
      else if (checkDebugFlags(64))    
          debug("redoMsgRestoreSyncEvt: RestoreData exists for a different rid: cid= " + cid + " rid= " + rdat.m_rid + " evt= " + evt.toString());
    }
  }

  /**
   * Redo SyncMsgRestoreEvt
   */
  
  public void redoSyncMsgRestoreEvt(SyncMsgRestoreEvt evt)
  {  
    synchronized (m_currentRestorers)
    {
      long cid = evt.getCid();
      RestoreData rdat = (RestoreData) m_currentRestorers.get(new Long(cid));
      if (rdat != null)
      {         
        // Same rules as redoMsgRestoreBeginEvt: equal rid is ignored, older rid is kept out, newer
        // rid replaces.
        if (evt.getRestoreId() <= rdat.m_rid)
        {
          long rid = evt.getRestoreId();      
          if (rid == rdat.m_rid)
            return;
          else if (checkDebugFlags(64))    
            debug("redoMsgRestoreSyncEvt: RestoreData exists for a newer rid: cid= " + cid + " rid= " + rdat.m_rid + " evt= " + evt.toString());
        }
        else
        {
          rdat = new RestoreData(evt.getCid(), evt.getRestoreId(), evt.getRemote(), evt.getSMO(), evt.getSize());
          m_currentRestorers.put(new Long(cid), rdat);          
        }        
      }
      else
      {
        rdat = new RestoreData(evt.getCid(), evt.getRestoreId(), evt.getRemote(), evt.getSMO(), evt.getSize());
        m_currentRestorers.put(new Long(cid), rdat); 
      }
    }
  }
  
  /* 
   * Write redelivery state to log. 
   */
  public void writeSyncRecords() throws ECannotFlushEvents
  {
    HashMap currentRestores = null;
    synchronized (m_currentRestorers)
    {
      // Takes a snapshot under the lock so that logging happens without holding it.
      currentRestores = (HashMap) m_currentRestorers.clone();
    }
    
    Iterator it = currentRestores.values().iterator();
    RestoreData dat = null;
    LogEvent evt = null;
    int i = 0;
    
    while(it.hasNext())
    {
      dat = (RestoreData) it.next();
      // One sync event per live restore. This lets recovery rebuild the state even without the
      // original begin events.
      evt = new SyncMsgRestoreEvt(dat.m_cid, dat.m_rid, dat.m_remote, dat.m_SMO, dat.m_maxSizeInDoubt);
      
      m_reg.getLogManager().tryAddEvent(evt, false);
      i++;
    }
    
    if (checkDebugFlags(64))    
      debug("writeSyncRecords: wrote " + i + " events");
  }
  
  public void clearRestoreState(long cid)
  {
    RestoreData rdat = null;
    
    synchronized (m_currentRestorers)
    {
      rdat = (RestoreData) m_currentRestorers.get(new Long(cid));    
    }
    if (rdat == null)
      return;
    
    if (DEBUG)
      debug("Clearing restore state " + cid);
    // Redelivers first, then endRestore writes the end event and removes the entry. An unknown cid
    // does nothing, and a redelivery that an error stopped keeps the entry.
    if (setRedeliveries(rdat))
      endRestore(cid);
  }
  
  public String toString()
  {
    return "MsgRestoreMgr";
  }

  
  /**
   * Restore state for one client. Its fields are read directly by MsgRestoreMgr.
   */
  public static final class RestoreData 
  {
    private long m_cid;
    private long m_rid;
    private boolean m_remote;
    private boolean m_SMO;
    private int m_maxSizeInDoubt;
    /**
     * Stays false unless set by beginRestore. It decides how the end event is logged.
     */
    private boolean replicateOnly;
  
    RestoreData(long cid, long rid, boolean remote, boolean SMO, int size)
    {
      m_cid = cid;
      m_rid = rid;
      m_remote = remote;
      m_SMO = SMO;
      m_maxSizeInDoubt = size;
     
    }
  }
  
}
