package progress.message.broker;

/**
 * Log event that restates a restore under way, as MsgRestoreMgr's
 * writeSyncRecords writes it for the standby broker's sync: the body of a
 * MsgRestoreBeginEvt under its own type code.
 */
public class SyncMsgRestoreEvt extends MsgRestoreBeginEvt
{
    SyncMsgRestoreEvt(long cid, long id, boolean remote, boolean SMO, int size)
    {
        super(cid, id, remote, SMO, size);
    }

    SyncMsgRestoreEvt()
    {
    }

    public short type()
    {
        return 154;
    }

    public void redo(RecoveryMgr rm)
    {
        AgentRegistrar.getAgentRegistrar().getMsgRestoreMgr().redoSyncMsgRestoreEvt(this);
    }
}
