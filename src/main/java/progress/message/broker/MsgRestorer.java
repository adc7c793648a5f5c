/*
 * Abstract thread base for restoring a client's messages from the database, with subclasses
 * supplying the per-client behaviour through the abstract methods. The collaborators are held in
 * static fields shared by every instance, so initClass must run before any restorer uses them.
 */
package progress.message.broker;

import progress.message.msg.IMgram;
import progress.message.zclient.DebugThread;

/**
 * Derive from this class if you want specialized behavior for restoring messages from the DB (ALO and SMO).
 */
abstract class MsgRestorer extends DebugThread
{
  protected static MsgSaver s_msgSaver;
  protected static BrokerDatabase s_db;
  protected static StatsManager s_statsMgr;
  protected static InitRestoreFlowController s_initRestoreFC;
  protected static MsgRestoreMgr s_msgRestoreMgr;
  protected static LogManager s_logMgr;
  
  static synchronized void initClass(AgentRegistrar reg)
  {
    s_msgSaver = reg.getMsgSaver();
    s_db = reg.getBrokerDatabase();
    s_statsMgr = reg.getStatsManager();
    s_initRestoreFC = reg.getInitRestoreFC();
    s_msgRestoreMgr = reg.getMsgRestoreMgr();
    s_logMgr = reg.getLogManager();
  }
  
  MsgRestorer(IClientContext cc)
  {
    // The thread name is built from the client's uid and app id, so cc must be non-null.
    super("MsgRestorer " + cc.getUid() + "/" + cc.getAppid());
  }
  
  abstract IClientContext getCC();
  
  abstract void messageSkipped(long msgId, long seqno);
  
  abstract void cancelRestore();
  
  abstract boolean isDisconnecting();
  
  abstract void acknowledge(IMgram mg);
  
  abstract void setMaxDBSequenceNumber(long seqNo);
  
  abstract long getMaxDBSequenceNumber();
  
}
