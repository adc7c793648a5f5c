package progress.message.dbsc.data;

import java.util.HashSet;

import progress.message.msg.IMgram;

/**
 * A message the message store keeps for a client that has not yet
 * acknowledged it, as a store query lists it.
 */
public interface IDbUndelData
{
    /** The tracking number of the message. */
    public long getMessageId();

    public long getSequenceNumber();

    /** Its size in the store, in bytes. */
    public int getMessageSize();

    /** Whether it may have been delivered before. */
    public boolean getRedelivery();

    /** Whether another broker published it. */
    public boolean getFromRemoteBroker();

    /** Where the store keeps it, for BrokerDatabase.getMgram. */
    public Object getDbRef();

    /** The message, if the query read it already, or null. */
    public IMgram getMgram();

    public void setMgram(IMgram m);

    /** The ids of the subjects it is still undelivered on, or null for all of the subscription's. */
    public HashSet getUndelSubjectIds();
}
