package progress.message.broker;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import progress.message.broker.parser.MessageSelector;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.Selector;
import progress.message.broker.parser.TokenMgrError;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;

/**
 * A queue of messages in priorities, highest first, one list for all: the
 * token m_queuePriorityToken[p + 1] heads the messages of priority p, in the
 * order they came, and m_queuePriorityToken[0] ends the list. It counts the
 * bytes of its messages, and those reserved for messages on their way,
 * against its maximum size. Each receiver takes the messages its selector
 * selects; each browser gets copies, in order. A queue of a savable context
 * keeps its persistent guaranteed messages in the message store while it
 * holds them, and takes them back from there at the broker's start. An
 * expired message goes to the queue cleanup thread.
 */
public abstract class BaseQueue extends DebugObject
{
    /** A receiver's selector where it has none. */
    private static final Object NO_SELECTOR = new Object();

    String m_qName;
    final QToken[] m_queuePriorityToken;
    int m_highestNonEmptyPriority = -1;
    int m_totalEnqueuedCount = 0;
    private final int[] m_counts;
    private long m_enqueuedSize = 0;
    private long m_reservedSize = 0;
    private long m_maxSize;
    private int m_saveThreshold = Config.QUEUE_SAVE_THRESHOLD;
    protected final IQueueContext m_ctx;
    // receiver's client id -> its MessageSelector, or NO_SELECTOR
    private final Hashtable<Long, Object> m_receivers = new Hashtable<Long, Object>();
    Hashtable<Long, Browser> m_browsers = new Hashtable<Long, Browser>();
    /** The element of the message browse returned last. */
    final BrowseResult m_theBrowseResultsContainer = new BrowseResult();

    /**
     * @param maxSize in kilobytes
     * @param debugName null unless it debugs
     */
    protected BaseQueue(String qName, int numPriorities, int maxSize, IQueueContext ctx, String debugName)
    {
        super(debugName);
        m_qName = qName;
        m_ctx = ctx;
        m_counts = new int[numPriorities];
        m_queuePriorityToken = new QToken[numPriorities + 1];
        m_queuePriorityToken[numPriorities] = new QToken();
        for (int i = numPriorities - 1; i >= 0; i--)
        {
            m_queuePriorityToken[i] = new QToken();
            m_queuePriorityToken[i].insertAfter(m_queuePriorityToken[i + 1]);
        }
        setMaxQueueSizeInKiloBytes(maxSize);
    }

    private int priority(IMgram m)
    {
        return Math.max(0, Math.min(m_counts.length - 1, m.getPriority()));
    }

    /**
     * Puts m at the end of its priority, in place of the bytes reserved for
     * it, and stores it if it is to be kept.
     */
    public synchronized void enqueue(IMgram m)
    {
        m_reservedSize = Math.max(0, m_reservedSize - m.getEnqueuedSize());
        save(m);
        add(new SavableQElement(m), false);
    }

    /**
     * Puts m back at the head of its priority, as one that was taken from
     * the queue; unless preserveRedelivery, it is no longer marked
     * redelivered.
     */
    public synchronized void reenqueue(IMgram m, boolean preserveRedelivery)
    {
        if (!preserveRedelivery)
            m.setSuccessor(false);
        save(m);
        add(new SavableQElement(m), true);
    }

    /**
     * Puts the messages the store kept for the queue at its end, in order,
     * but hands those that expired meanwhile to the cleanup thread.
     *
     * @return the number put on the queue
     */
    public synchronized int restore(List elems)
    {
        int count = 0;
        for (int i = 0; i < elems.size(); i++)
        {
            IMgram m = (IMgram) elems.get(i);
            if (hasExpired(m))
                cleanup(m, 1);
            else
            {
                add(new SavableQElement(m), false);
                count++;
            }
        }
        return count;
    }

    private void add(SavableQElement elem, boolean atHead)
    {
        int p = priority(elem.m_mgram);
        if (atHead)
            elem.insertAfter(m_queuePriorityToken[p + 1]);
        else
            elem.insertBefore(m_queuePriorityToken[p]);
        m_counts[p]++;
        m_totalEnqueuedCount++;
        m_enqueuedSize += elem.m_mgram.getEnqueuedSize();
        m_highestNonEmptyPriority = Math.max(m_highestNonEmptyPriority, p);
        if (DEBUG)
            debug("added " + elem + " to " + m_qName);
    }

    private IMgram remove(SavableQElement elem)
    {
        IMgram m = elem.m_mgram;
        elem.unlink();
        m_counts[priority(m)]--;
        m_totalEnqueuedCount--;
        m_enqueuedSize -= m.getEnqueuedSize();
        while (m_highestNonEmptyPriority >= 0 && m_counts[m_highestNonEmptyPriority] == 0)
            m_highestNonEmptyPriority--;
        return m;
    }

    /** The first message element after elem, or null. */
    private static SavableQElement next(QElement elem)
    {
        QElement e = elem.getNext();
        while (e != null && !(e instanceof SavableQElement))
            e = e.getNext();
        return (SavableQElement) e;
    }

    private SavableQElement first()
    {
        return next(m_queuePriorityToken[m_counts.length]);
    }

    /** Takes the first message, or returns null if it holds none. */
    public synchronized IMgram dequeue()
    {
        SavableQElement elem = first();
        return elem == null ? null : remove(elem);
    }

    /**
     * Takes the first message that the selector of the receiver clientId
     * selects, or returns null if it holds none; expired messages on the
     * way go to the cleanup thread.
     */
    public synchronized IMgram dequeue(long clientId)
    {
        Object selector = m_receivers.get(clientId);
        for (SavableQElement elem = first(); elem != null; )
        {
            SavableQElement next = next(elem);
            if (hasMsgExpired(elem))
                dequeueMsgForCleanup(elem, 1);
            else if (selects(selector, elem.m_mgram))
                return remove(elem);
            elem = next;
        }
        return null;
    }

    static boolean selects(Object selector, IMgram m)
    {
        if (selector == null || selector == NO_SELECTOR)
            return true;
        try
        {
            return m.hasSidebandData() && ((MessageSelector) selector).match(m);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    static Object parse(String selector) throws ParseException, TokenMgrError
    {
        if (selector == null || selector.trim().length() == 0)
            return NO_SELECTOR;
        return new Selector(new StringReader(selector)).MessageSelector();
    }

    /**
     * Opens the receiver clientId.
     *
     * @param selector selects the messages it takes, or null for all
     * @exception ParseException if the selector is malformed
     */
    public synchronized boolean openReceiver(long clientId, String selector) throws ParseException, TokenMgrError
    {
        m_receivers.put(clientId, parse(selector));
        return true;
    }

    public synchronized void closeReceiver(long clientId)
    {
        m_receivers.remove(clientId);
    }

    public synchronized int getReceiverCount()
    {
        return m_receivers.size();
    }

    /**
     * Opens the browser clientId, at the head of the queue.
     *
     * @exception ParseException if the selector is malformed
     */
    public synchronized boolean openBrowser(long clientId, String selector) throws ParseException, TokenMgrError
    {
        m_browsers.put(clientId, new Browser(parse(selector)));
        return true;
    }

    public synchronized boolean closeBrowser(long clientId)
    {
        return m_browsers.remove(clientId) != null;
    }

    /**
     * A copy of the next message, in the queue's order, that the browser
     * clientId did not get yet and its selector selects; null once there is
     * none or it is not open.
     */
    public synchronized IMgram browse(long clientId)
    {
        Browser browser = m_browsers.get(clientId);
        if (browser == null)
            return null;
        for (SavableQElement elem = first(); elem != null; elem = next(elem))
        {
            IMgram m = elem.m_mgram;
            if (!hasMsgExpired(elem) && selects(browser.m_selector, m) && browser.m_seen.add(m.getGuarenteedTrackingNum()))
            {
                m_theBrowseResultsContainer.m_elem = elem;
                return MgramFactory.getMgramFactory().buildQueueMessage(m, m_qName, m.getGuarenteedTrackingNum());
            }
        }
        return null;
    }

    /**
     * Reserves the bytes of m on the queue.
     *
     * @return false if they take it past its maximum size
     */
    public boolean reserve(IMgram m)
    {
        return reserve(m.getEnqueuedSize());
    }

    public synchronized boolean reserve(int size)
    {
        if (m_enqueuedSize + m_reservedSize + size > m_maxSize)
            return false;
        m_reservedSize += size;
        return true;
    }

    /**
     * Reserves the bytes of m even past the maximum size.
     *
     * @return whether it went past it
     */
    public synchronized boolean forceReserve(IMgram m)
    {
        boolean overflow = m_enqueuedSize + m_reservedSize + m.getEnqueuedSize() > m_maxSize;
        m_reservedSize += m.getEnqueuedSize();
        return overflow;
    }

    public synchronized void unreserve(int size)
    {
        m_reservedSize = Math.max(0, m_reservedSize - size);
    }

    /**
     * Tells the senders that the flow control manager holds for the queue
     * of the bytes it has free.
     */
    public void notifySpaceAvailable()
    {
        long available;
        synchronized (this)
        {
            available = m_maxSize - m_enqueuedSize - m_reservedSize;
        }
        if (available > 0)
            m_ctx.getFlowControlManager().onSpaceAvailable("$Q." + m_qName, available);
    }

    /** Whether the message of elem is past its expiration time. */
    public boolean hasMsgExpired(SavableQElement elem)
    {
        return hasExpired(elem.m_mgram);
    }

    private static boolean hasExpired(IMgram m)
    {
        return m.isTTE() && m.getTTE() <= System.currentTimeMillis();
    }

    /** Hands each expired message to the cleanup thread. */
    public void checkForExpiredMsgs()
    {
        checkForExpiredMsgs(false);
    }

    /**
     * @param checkRemoteSubscriptionDeletion no effect here
     */
    public synchronized void checkForExpiredMsgs(boolean checkRemoteSubscriptionDeletion)
    {
        for (SavableQElement elem = first(); elem != null; )
        {
            SavableQElement next = next(elem);
            if (hasMsgExpired(elem))
                dequeueMsgForCleanup(elem, 1);
            elem = next;
        }
    }

    /**
     * Takes the message of elem off the queue and out of the store, and
     * hands it to the cleanup thread for the reason given.
     */
    public synchronized void dequeueMsgForCleanup(SavableQElement elem, int reason)
    {
        if (elem.isLinked())
            cleanup(remove(elem), reason);
    }

    private void cleanup(IMgram m, int reason)
    {
        deleteStored(m);
        m_ctx.getAgentQueueProcessor().getCleanupThread().addExpiredMsg(m, m_qName, m.getGuarenteedTrackingNum(), reason);
    }

    /** The message of elem. */
    public IMgram retrieve(SavableQElement elem)
    {
        return elem.m_mgram;
    }

    /** Removes every message, from the store too. */
    public synchronized void clear()
    {
        for (SavableQElement elem = first(); elem != null; elem = first())
            deleteStored(remove(elem));
    }

    /** Removes the message of elem, if the queue still holds it. */
    public synchronized void clear(SavableQElement elem)
    {
        if (elem.isLinked())
            deleteStored(remove(elem));
    }

    /**
     * Removes the messages of the given message ids (Envelope.getMessageID).
     *
     * @return how many it removed
     */
    public synchronized int clear(ArrayList<String> messageIDs)
    {
        HashSet<String> ids = new HashSet<String>(messageIDs);
        int count = 0;
        for (SavableQElement elem = first(); elem != null; )
        {
            SavableQElement next = next(elem);
            if (ids.contains(Envelope.getMessageID(elem.m_mgram)))
            {
                deleteStored(remove(elem));
                count++;
            }
            elem = next;
        }
        return count;
    }

    /** Drops every message from memory alone, as the broker stops; the store keeps them. */
    synchronized void drop()
    {
        for (SavableQElement elem = first(); elem != null; elem = first())
            remove(elem);
        m_reservedSize = 0;
    }

    private boolean isSavable()
    {
        return m_ctx instanceof ISavableQueueContext;
    }

    /** Stores m if it is persistent and guaranteed, the queue savable and m not stored yet. */
    private void save(IMgram m)
    {
        if (isSavable() && m.isGuarenteed() && m.isJMSPersistent() && m.getBrokerHandle().getDbTracking() < 0)
            ((ISavableQueueContext) m_ctx).getQueueMsgSaver().saveQueueMsg(m_qName, m);
    }

    /** Takes m, taken from the queue, out of the store, if it is there. */
    void deleteStored(IMgram m)
    {
        long tracking = m.getBrokerHandle().getDbTracking();
        if (tracking < 0 || !isSavable())
            return;
        ((ISavableQueueContext) m_ctx).getQueueMsgSaver().deleteMsg(null, tracking, m.getEnqueuedSize(), false, true);
        m.getBrokerHandle().setDbTracking(-1);
    }

    /** Marks m, taken from the queue and delivered, as one that may have been delivered, in the store. */
    void delivered(IMgram m)
    {
        long tracking = m.getBrokerHandle().getDbTracking();
        if (tracking >= 0 && isSavable())
            ((ISavableQueueContext) m_ctx).getQueueMsgSaver().updateMsg(-1, tracking, tracking, m, true);
    }

    /** Saves what is to be saved: each message is saved as it comes, so nothing is left. */
    public void forcedSave()
    {
    }

    public synchronized boolean isEmpty()
    {
        return m_totalEnqueuedCount == 0;
    }

    public synchronized int getCurrentEnqueuedCount()
    {
        return m_totalEnqueuedCount;
    }

    public int getCurrentEnqueuedCountUnsynchronized()
    {
        return m_totalEnqueuedCount;
    }

    /** The bytes of its messages. */
    public synchronized long getCurrentEnqueuedSize()
    {
        return m_enqueuedSize;
    }

    /** The bytes of its messages and of those reserved. */
    public synchronized long getCurrentTotalSize()
    {
        return m_enqueuedSize + m_reservedSize;
    }

    /** When its oldest message came, or 0 if it holds none. */
    public synchronized long getMinEnqueueTime()
    {
        long min = 0;
        for (SavableQElement elem = first(); elem != null; elem = next(elem))
            min = min == 0 ? elem.getEnqueueTime() : Math.min(min, elem.getEnqueueTime());
        return min;
    }

    public synchronized long getMaxQueueSizeInBytes()
    {
        return m_maxSize;
    }

    public synchronized void setMaxQueueSizeInBytes(long max)
    {
        m_maxSize = max;
    }

    public int getMaxQueueSizeInKiloBytes()
    {
        return (int) (getMaxQueueSizeInBytes() / 1024);
    }

    public void setMaxQueueSizeInKiloBytes(int max)
    {
        setMaxQueueSizeInBytes(max * 1024L);
    }

    /** The save threshold, in kilobytes. */
    public synchronized int getSaveThresholdInKiloBytes()
    {
        return m_saveThreshold;
    }

    public synchronized void setSaveThresholdInKiloBytes(int threshold)
    {
        m_saveThreshold = threshold;
    }

    public String toString()
    {
        return getClass().getName() + " " + m_qName;
    }

    /** A browser: its selector and the messages it got. */
    static final class Browser
    {
        final Object m_selector;
        final HashSet<Long> m_seen = new HashSet<Long>();

        Browser(Object selector)
        {
            m_selector = selector;
        }
    }

    /** Holds the element of the message a browse returned. */
    static final class BrowseResult
    {
        QElement m_elem = null;
    }
}
