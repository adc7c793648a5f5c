package progress.message.ft;

import java.io.DataInput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.TxnContentMgrFile;
import progress.message.client.EUnsupportedMgramException;
import progress.message.msg.IMgram;
import progress.message.util.server.LongHolder;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EMgramFormatError;

/**
 * The dynamic sync of a standby broker with the active, while the active
 * goes on taking clients. As role 1, on the active, its syncers send the
 * durable subscriptions (with what the store keeps), the client contexts
 * and the transaction files, in chunks, each waiting for the standby's
 * acknowledgement; as role 2, on the standby, it takes them in. Each syncer
 * reports its status when done (16 subscriptions, 32 client contexts, 128
 * transaction files); with all three the sync is complete. On the standby,
 * the transaction files that the active replicates afterwards go to their
 * files at once.
 */
public class DynamicSyncManager extends DebugObject
{
    private static final int SYNC_COMPLETE = 16 | 32 | 128;

    /** The subscriptions or client contexts a chunk holds at most. */
    private static final int CHUNK_SIZE = 100;

    private final ReplicationManager m_rm;
    private final int m_role;
    private final SubscriptionDynSyncer m_subscriptionSyncer;
    private final UserIDMappingDynSyncer m_userIDMappingSyncer;
    private final TransactionDynSyncer m_transactionSyncer;
    private int m_status = 0;
    private boolean m_stopped = false;

    /**
     * @param role 1 on the active, 2 on the standby
     */
    DynamicSyncManager(ReplicationManager rm, int role)
    {
        super("DynamicSyncManager");
        m_rm = rm;
        m_role = role;
        m_subscriptionSyncer = role == 1 ? new SubscriptionDynSyncer(this, role) : null;
        m_userIDMappingSyncer = new UserIDMappingDynSyncer(this, role);
        m_transactionSyncer = new TransactionDynSyncer(this, role);
    }

    void start()
    {
        if (m_subscriptionSyncer != null)
        {
            m_subscriptionSyncer.start();
            m_subscriptionSyncer.addSubscriptions(AgentRegistrar.getAgentRegistrar().getSubscriptionsToSync());
        }
        m_userIDMappingSyncer.start();
        m_transactionSyncer.start();
    }

    /** Ends the sync unfinished: the peer is gone. */
    synchronized void stop()
    {
        m_stopped = true;
        if (m_subscriptionSyncer != null)
            m_subscriptionSyncer.shutdown();
        m_userIDMappingSyncer.shutdown();
        m_transactionSyncer.shutdown();
    }

    /** A syncer is done: 16, 32 or 128. */
    void setStatus(int status)
    {
        synchronized (this)
        {
            if (m_stopped || !isSyncing())
                return;
            m_status |= status;
            if (isSyncing())
                return;
        }
        m_rm.syncComplete(m_role);
    }

    synchronized boolean isSyncing()
    {
        return (m_status & SYNC_COMPLETE) != SYNC_COMPLETE;
    }

    /** Acknowledges to the active the replicated mgram trackingNum. */
    void acknowledge(long trackingNum)
    {
        m_rm.acknowledge(trackingNum);
    }

    /**
     * Sends the subscriptions (SubscribeEvts) in chunks, the last one
     * marked so, then what the store keeps and the restores under way.
     */
    void replicateSubscriptions(ArrayList subscriptions) throws InterruptedException
    {
        replicateInChunks(subscriptions, true);
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        reg.replicateStoredMsgs();
        reg.getMsgRestoreMgr().writeSyncRecords();
    }

    /** Sends the client contexts (ClientContextDescriptors) in chunks, the last one marked so. */
    void replicateAllInMemoryClientContexts()
    {
        try
        {
            replicateInChunks(AgentRegistrar.getAgentRegistrar().getClientContextsToSync(), false);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /** Sends list in chunks, the last one marked so, as SubscriptionSyncOps or UserIDMappingSyncOps. */
    private void replicateInChunks(ArrayList list, boolean subscriptions) throws InterruptedException
    {
        int i = 0;
        try
        {
            do
            {
                ArrayList chunk = new ArrayList(list.subList(i, Math.min(list.size(), i + CHUNK_SIZE)));
                i += CHUNK_SIZE;
                boolean last = i >= list.size();
                m_rm.replicateMgramSynchronously(subscriptions ? SubscriptionSyncOp.createSubscriptionSyncOpMgram(chunk, last)
                                                               : UserIDMappingSyncOp.createUserIDMappingSyncOpMgram(chunk, last));
            }
            while (i < list.size());
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends each transaction file, Txn<tid> in TXN_FILE_PATH, as far as its
     * last whole message, then the end of the transaction files.
     */
    void replicateFileBasedTxns() throws InterruptedException
    {
        File[] files = new File(Config.TXN_FILE_PATH).listFiles();
        for (int i = 0; files != null && i < files.length; i++)
        {
            int tid;
            try
            {
                if (!files[i].getName().startsWith("Txn"))
                    continue;
                tid = Integer.parseInt(files[i].getName().substring(3));
            }
            catch (NumberFormatException e)
            {
                continue;
            }
            TxnFileReplicationOutputStream out = new TxnFileReplicationOutputStream(tid, true);
            LongHolder tracking = new LongHolder(-1);
            try (InputStream in = new FileInputStream(files[i]))
            {
                while (true)
                {
                    IMgram m = TxnContentMgrFile.unserialize(in, tracking);
                    out.write(tracking.getValue(), m);
                }
            }
            catch (IOException | EMgramFormatError | EUnsupportedMgramException e)
            {
                // the end of the file, or of its last whole message; or a file not of mgrams
            }
            out.flush();
            if (Thread.interrupted())
                throw new InterruptedException();
        }
        m_rm.replicateMgramSynchronously(FTMgramFactory.createOpMgram(FTMgramFactory.OP_TXN_SYNC_COMPLETE));
    }

    /**
     * On the standby, an operation of the replication: a chunk of a
     * transaction file or the end of those, a chunk of client contexts or
     * of subscriptions.
     */
    void onOperation(IMgram m) throws IOException, InterruptedException
    {
        DataInput in = m.getPayloadInputStreamHandle();
        long tracking = m.getGuarenteedTrackingNum();
        switch (FTMgramFactory.readFTOpHeader(in))
        {
            case FTMgramFactory.OP_REPLICATE_TXN:
                TransactionSyncOp txnOp = new TransactionSyncOp(in.readInt(), in.readShort(), m, m_rm.getTxnFileReplicationMgr());
                if (isSyncing())
                    m_transactionSyncer.addWorkItem(txnOp);
                else
                    txnOp.execute();
                break;
            case FTMgramFactory.OP_TXN_SYNC_COMPLETE:
                TransactionSyncOp complete = new TransactionSyncOp();
                complete.setTxnSyncComplete(true);
                m_transactionSyncer.addWorkItem(complete);
                acknowledge(tracking);
                break;
            case FTMgramFactory.OP_USER_ID_MAPPING_SYNC:
                UserIDMappingSyncOp uidOp = new UserIDMappingSyncOp(in);
                uidOp.setGuarTrackingNum(tracking);
                m_userIDMappingSyncer.addWorkItem(uidOp);
                break;
            case FTMgramFactory.OP_SUBSCRIPTION_SYNC:
                SubscriptionSyncOp subOp = new SubscriptionSyncOp(in, m);
                subOp.execute(m_rm.getReplicationDemultiplexer());
                acknowledge(tracking);
                if (subOp.isLastChunk())
                    setStatus(16);
                break;
            default:
                if (DEBUG)
                    debug("unknown operation " + m);
                break;
        }
    }
}
