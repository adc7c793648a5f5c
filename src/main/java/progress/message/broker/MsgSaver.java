/*
 * Stand-in for the broker's message saver, which writes what the message
 * database (BrokerDatabase) keeps. It writes each save and delete at once,
 * so it never holds a saved message in memory.
 */
package progress.message.broker;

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
        m_db.save(cc.getId(), m, !cc.isDurable() || !m.isGuarenteed(), redelivered);
        return m.getGuarenteedTrackingNum();
    }

    /** Stores m, a persistent message of the queue queueName, under its tracking number. */
    public void saveQueueMsg(String queueName, IMgram m)
    {
        m_db.saveQueueMsg(queueName, m);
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
