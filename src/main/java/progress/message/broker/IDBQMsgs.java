package progress.message.broker;

import java.util.Iterator;

/**
 * The tracking numbers of the queue messages stored and not yet consumed,
 * as the standby broker of a replicated pair knows them.
 */
public interface IDBQMsgs
{
    /** Takes note of a queue message stored. */
    public void add(long trackingNum);

    /** Forgets a queue message. */
    public void remove(long trackingNum);

    /**
     * Whether deleteStatus was called for trackingNum before, since which
     * it was not; the first call of two returns false.
     */
    public boolean deleteStatus(long trackingNum);

    /**
     * 0 if the message is stored, 1 if it is not, 2 if that is not known
     * yet; with inform, the caller is told later, by an event, once it is.
     */
    public short status(long trackingNum, boolean inform);

    /** The caller of status no longer needs to be told of trackingNum. */
    public void cancelInfo(long trackingNum);

    public int size();

    public Iterator getAllIds();

    /** Releases what it holds; it is not used afterwards. */
    public void resetDbQMsgs();
}
