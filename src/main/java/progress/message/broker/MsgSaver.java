/*
 * Stand-in for the broker's message saver, which writes what the message
 * database (BrokerDatabase) keeps. It writes each save and delete at once,
 * so it never holds a saved message in memory; the active broker of a
 * replicated pair sends each message it stores to the standby.
 */
package progress.message.broker;

import java.io.IOException;

import progress.message.db.EDatabaseException;
import progress.message.msg.IMgram;

public class MsgSaver
{
    private final BrokerDatabase m_db;

    MsgSaver(BrokerDatabase db)
    {
        m_db = db;
    }

    /**
     * Stores m, a delivery to cc: a persistent message to a durable
     * subscription as undelivered, any other as offloaded.
     *
     * @param redelivered whether it may have been delivered before
     * @param notify no effect here
     * @param syncPersist no effect here: every save is written at once
     * @return the index of the save, for retrieveMessageForRecipient: the
     *         message's tracking number
     */
    public long save(IMgram m, IClientContext cc, boolean redelivered, boolean notify, boolean syncPersist)
    {
        boolean offloaded = !cc.isDurable() || !m.isGuarenteed();
        m_db.save(cc.getId(), m, offloaded, redelivered);
        if (!offloaded)
            replicate(cc.getId(), null, m, redelivered);
        return m.getGuarenteedTrackingNum();
    }

    /** Stores m, a persistent message of the queue queueName, under its tracking number. */
    public void saveQueueMsg(String queueName, IMgram m)
    {
        m_db.saveQueueMsg(queueName, m);
        replicate(-1, queueName, m, m.isSuccessor());
    }

    /**
     * Keeps that the last message received from the routing node node has
     * the tracking number tracking there, here and at the standby broker of
     * a replicated pair.
     */
    public void saveRoutedReceived(String node, long tracking)
    {
        long stored = m_db.getMaxTracking();
        m_db.saveRoutedReceived(node, tracking, stored);
        if (Config.REPLICATED)
            AgentRegistrar.getAgentRegistrar().getLogManager().replicate(new RoutedMsgReceivedEvt(node, tracking, stored));
    }

    /** Sends a message stored to the standby broker of a replicated pair. */
    private static void replicate(long cid, String queueName, IMgram m, boolean redelivered)
    {
        if (!Config.REPLICATED)
            return;
        try
        {
            AgentRegistrar.getAgentRegistrar().getLogManager().replicate(new MsgSavedEvt(cid, queueName, m, redelivered));
        }
        catch (IOException e)
        {
            throw new EDatabaseException(String.valueOf(m), e);
        }
    }

    /**
     * The message of save opIndx for cc, if the saver still holds it in
     * memory: never here, so the message is read from the database.
     */
    public IMgram retrieveMessageForRecipient(long opIndx, IClientContext cc)
    {
        return null;
    }

    /**
     * Marks the stored message msgId of client cid as one that may have been
     * delivered. The stand-in's sequence number is the message id, and the
     * stored message is not replaced, so seqNo and m are not used.
     */
    public void updateMsg(long cid, long msgId, long seqNo, IMgram m, boolean redelivered)
    {
        if (redelivered)
            m_db.setRedelivered(msgId);
    }

    /**
     * Removes the message tracking stored for cc.
     *
     * @param size its size, not needed here
     * @param notify no effect here
     * @param syncPersist no effect here: every delete is written at once
     */
    public void deleteMsg(IClientContext cc, long tracking, int size, boolean notify, boolean syncPersist)
    {
        m_db.deleteMsg(tracking);
    }
}
