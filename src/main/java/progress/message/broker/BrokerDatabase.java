/*
 * Stand-in for the broker's message database: files under the broker's
 * DATA_DIR. Each message kept for a client is one file,
 * messages/<client id>/<tracking number>, holding its MgramSerializer bytes;
 * the name ends in ".r" once it may have been delivered, in ".o" for a
 * message offloaded by flow to disk. The persistent messages of a queue are
 * files queues/<queue name, URL encoded>/<tracking number>, named the same
 * way. The durable subscriptions are listed
 * in the file "durables", and the last message received from each routing
 * node, with the highest tracking number stored then, in the file
 * "received". Files are written whole and renamed into place,
 * so a killed broker leaves each one complete or absent. Offloaded
 * messages do not outlive the broker.
 */
package progress.message.broker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import progress.message.db.EDatabaseException;
import progress.message.dbq.IQueryCancelCheck;
import progress.message.dbsc.data.IDbUndelData;
import progress.message.gr.RemoteBroker;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EMgramFormatError;

public class BrokerDatabase extends DebugObject
{
    private static final String REDELIVERED = ".r";
    private static final String OFFLOADED = ".o";

    private final File m_msgDir;
    private final File m_queueDir;
    private final File m_durablesFile;
    private final File m_receivedFile;
    // routing node -> the tracking number (of that node) of the last message received from it, and
    // the highest tracking number stored here then
    private final HashMap<String, long[]> m_received = new HashMap<String, long[]>();
    // client id -> tracking number -> message
    private final HashMap<Long, TreeMap<Long, StoredMsg>> m_clients = new HashMap<Long, TreeMap<Long, StoredMsg>>();
    // queue name -> tracking number -> message
    private final HashMap<String, TreeMap<Long, StoredMsg>> m_queues = new HashMap<String, TreeMap<Long, StoredMsg>>();
    private final HashMap<Long, StoredMsg> m_byTracking = new HashMap<Long, StoredMsg>();
    private final HashMap<Long, BrokerSubscription> m_durables = new HashMap<Long, BrokerSubscription>();
    private long m_maxTracking = 0;

    /**
     * Opens the store in dataDir, making it if need be; offloaded messages
     * and unfinished writes of an earlier run are dropped.
     */
    BrokerDatabase(File dataDir) throws IOException
    {
        super("BrokerDatabase");
        m_msgDir = new File(dataDir, "messages");
        m_queueDir = new File(dataDir, "queues");
        m_durablesFile = new File(dataDir, "durables");
        m_receivedFile = new File(dataDir, "received");
        m_msgDir.mkdirs();
        m_queueDir.mkdirs();
        ArrayList<File> dirs = new ArrayList<File>(Arrays.asList(m_msgDir.listFiles()));
        int clientDirs = dirs.size();
        dirs.addAll(Arrays.asList(m_queueDir.listFiles()));
        for (int i = 0; i < dirs.size(); i++)
        {
            boolean queue = i >= clientDirs;
            long cid = queue ? -1 : Long.parseLong(dirs.get(i).getName());
            String queueName = queue ? URLDecoder.decode(dirs.get(i).getName(), "UTF-8") : null;
            File[] files = dirs.get(i).listFiles();
            for (int j = 0; j < files.length; j++)
            {
                String name = files[j].getName();
                if (name.endsWith(".tmp") || name.endsWith(OFFLOADED))
                {
                    files[j].delete();
                    continue;
                }
                boolean redelivered = name.endsWith(REDELIVERED);
                long tracking = Long.parseLong(redelivered ? name.substring(0, name.length() - 2) : name);
                index(new StoredMsg(cid, queueName, tracking, files[j], (int) files[j].length(), redelivered, false));
            }
        }
        if (m_durablesFile.exists())
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(m_durablesFile.toPath())));
            try
            {
                while (true)
                {
                    long id = in.readLong();
                    BrokerSubscription bs = new BrokerSubscription(id, in.readUTF(), in.readUTF(), in.readBoolean(), -1);
                    bs.setUid(in.readUTF());
                    bs.setCreationTime(in.readLong());
                    bs.setSelector(in.readUTF());
                    m_durables.put(id, bs);
                }
            }
            catch (EOFException e)
            {
                // all read
            }
        }
        if (m_receivedFile.exists())
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(m_receivedFile.toPath())));
            while (in.available() > 0)
                m_received.put(in.readUTF(), new long[] {in.readLong(), in.readLong()});
        }
    }

    private void index(StoredMsg sm)
    {
        TreeMap<Long, StoredMsg> msgs = list(sm);
        if (msgs == null && sm.m_queue != null)
            m_queues.put(sm.m_queue, msgs = new TreeMap<Long, StoredMsg>());
        else if (msgs == null)
            m_clients.put(sm.m_cid, msgs = new TreeMap<Long, StoredMsg>());
        msgs.put(sm.m_tracking, sm);
        m_byTracking.put(sm.m_tracking, sm);
        m_maxTracking = Math.max(m_maxTracking, sm.m_tracking);
    }

    /** The messages of the client or queue of sm, or null. */
    private TreeMap<Long, StoredMsg> list(StoredMsg sm)
    {
        return sm.m_queue == null ? m_clients.get(sm.m_cid) : m_queues.get(sm.m_queue);
    }

    /** The highest tracking number the store holds, 0 if none. */
    synchronized long getMaxTracking()
    {
        return m_maxTracking;
    }

    /**
     * Stores m, a delivery to the client cid, under its tracking number.
     *
     * @param offloaded whether it is kept only while the broker runs, for flow to disk
     */
    synchronized void save(long cid, IMgram m, boolean offloaded, boolean redelivered)
    {
        save(cid, null, new File(m_msgDir, String.valueOf(cid)), m, offloaded, redelivered);
    }

    /** Stores m, a persistent message of the queue queueName, under its tracking number. */
    synchronized void saveQueueMsg(String queueName, IMgram m)
    {
        try
        {
            save(-1, queueName, new File(m_queueDir, URLEncoder.encode(queueName, "UTF-8")), m, false, m.isSuccessor());
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private void save(long cid, String queueName, File dir, IMgram m, boolean offloaded, boolean redelivered)
    {
        long tracking = m.getGuarenteedTrackingNum();
        dir.mkdirs();
        File file = new File(dir, tracking + (offloaded ? OFFLOADED : redelivered ? REDELIVERED : ""));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            MgramSerializer.getMgramSerializer().serialize(bytes, m, false);
            write(file, bytes.toByteArray());
        }
        catch (IOException e)
        {
            throw new EDatabaseException(file.getPath(), e);
        }
        index(new StoredMsg(cid, queueName, tracking, file, bytes.size(), redelivered, offloaded));
        m.getBrokerHandle().setDbTracking(tracking);
    }

    private static void write(File file, byte[] bytes) throws IOException
    {
        File tmp = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try
        {
            out.write(bytes);
        }
        finally
        {
            out.close();
        }
        if (!tmp.renameTo(file))
            throw new IOException("cannot rename " + tmp);
    }

    /**
     * The next messages kept as undelivered for the client cid, after pos,
     * in the order they were stored.
     *
     * @param count at most this many
     * @param includeOffloaded whether offloaded messages are listed too
     * @param maxSize at most this many bytes in all, 0 for no bound
     * @return IDbUndelData of each, or null if none is left
     * @exception InterruptedIOException if chk cancels the query
     */
    public synchronized List restoreMsgs(IQueryCancelCheck chk, long cid, MsgRestorePos pos, int count,
                                         boolean includeOffloaded, int maxSize)
        throws InterruptedException, InterruptedIOException
    {
        chk.beginDbWork();
        try
        {
            if (chk.cancelQuery())
                throw new InterruptedIOException("restore of " + cid + " cancelled");
            TreeMap<Long, StoredMsg> msgs = m_clients.get(cid);
            ArrayList<IDbUndelData> batch = new ArrayList<IDbUndelData>();
            int size = 0;
            if (msgs != null)
            {
                for (Iterator<StoredMsg> it = msgs.tailMap(pos.getMessageId(), false).values().iterator();
                     it.hasNext() && batch.size() < count; )
                {
                    StoredMsg sm = it.next();
                    if (sm.m_offloaded && !includeOffloaded)
                        continue;
                    if (maxSize > 0 && size + sm.getMessageSize() > maxSize)
                        break;
                    size += sm.getMessageSize();
                    batch.add(sm);
                }
            }
            return batch.isEmpty() ? null : batch;
        }
        finally
        {
            chk.endDbWork();
        }
    }

    /**
     * restoreMsgs for a durable subscription; messages published on other
     * brokers would follow rpos, but this broker has no neighbors, so every
     * message follows pos.
     */
    public List restoreMsgsForSMODurable(IQueryCancelCheck chk, long cid, boolean remote, MsgRestorePos pos,
                                         MsgRestorePos rpos, int count, boolean includeOffloaded, int maxSize)
        throws InterruptedException, InterruptedIOException
    {
        return restoreMsgs(chk, cid, pos, count, includeOffloaded, maxSize);
    }

    /**
     * The message that a listed IDbUndelData (dbRef) stands for.
     *
     * @param loaded the message, if the listing read it already
     * @return it, or null if it left the store meanwhile
     */
    public IMgram getMgram(IQueryCancelCheck chk, Object dbRef, long seq, long mid, IMgram loaded)
    {
        return loaded != null ? loaded : read((StoredMsg) dbRef);
    }

    /**
     * The message of client cid stored under tracking, or null if it is not
     * in the store.
     */
    public IMgram getOffloadedMgram(long tracking, long cid)
    {
        StoredMsg sm;
        synchronized (this)
        {
            sm = m_byTracking.get(tracking);
        }
        return sm == null || sm.m_cid != cid ? null : read(sm);
    }

    private IMgram read(StoredMsg sm)
    {
        File file;
        synchronized (this)
        {
            file = sm.m_file;
        }
        IMgram m;
        try
        {
            m = MgramSerializer.getMgramSerializer().unserialize(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
        }
        catch (NoSuchFileException e)
        {
            return null;
        }
        catch (IOException | EMgramFormatError e)
        {
            throw new EDatabaseException(file.getPath(), e);
        }
        m.getBrokerHandle().setDbTracking(sm.m_tracking);
        m.getBrokerHandle().setFromDB(true);
        return m;
    }

    /**
     * The messages stored for the queue queueName, in the order they were
     * stored; those that may have been delivered marked redelivered.
     */
    public List getQueueMsgs(String queueName)
    {
        ArrayList<StoredMsg> stored;
        synchronized (this)
        {
            TreeMap<Long, StoredMsg> msgs = m_queues.get(queueName);
            stored = msgs == null ? new ArrayList<StoredMsg>() : new ArrayList<StoredMsg>(msgs.values());
        }
        ArrayList<IMgram> list = new ArrayList<IMgram>();
        for (int i = 0; i < stored.size(); i++)
        {
            IMgram m = read(stored.get(i));
            if (m == null)
                continue;
            m.setSuccessor(stored.get(i).m_redelivered);
            list.add(m);
        }
        return list;
    }

    /**
     * Drops the stored messages whose expiration time has passed.
     */
    public void runCleaner()
    {
        ArrayList<StoredMsg> all;
        synchronized (this)
        {
            all = new ArrayList<StoredMsg>(m_byTracking.values());
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < all.size(); i++)
        {
            IMgram m = read(all.get(i));
            if (m != null && m.isTTE() && m.getTTE() < now)
                deleteMsg(all.get(i).m_tracking);
        }
    }

    /** Marks the message tracking as one that may have been delivered. */
    synchronized void setRedelivered(long tracking)
    {
        StoredMsg sm = m_byTracking.get(tracking);
        if (sm == null || sm.m_redelivered || sm.m_offloaded)
            return;
        File file = new File(sm.m_file.getPath() + REDELIVERED);
        if (!sm.m_file.renameTo(file))
            throw new EDatabaseException(file.getPath(), null);
        sm.m_file = file;
        sm.m_redelivered = true;
    }

    /** Removes the message tracking, if the store holds it. */
    synchronized void deleteMsg(long tracking)
    {
        StoredMsg sm = m_byTracking.remove(tracking);
        if (sm == null)
            return;
        list(sm).remove(tracking);
        sm.m_file.delete();
    }

    /** Removes what the store keeps for the client cid: all of it, or its offloaded messages only. */
    synchronized void deleteMsgs(long cid, boolean offloadedOnly)
    {
        TreeMap<Long, StoredMsg> msgs = m_clients.get(cid);
        if (msgs == null)
            return;
        ArrayList<StoredMsg> list = new ArrayList<StoredMsg>(msgs.values());
        for (int i = 0; i < list.size(); i++)
        {
            if (list.get(i).m_offloaded || !offloadedOnly)
                deleteMsg(list.get(i).m_tracking);
        }
        if (msgs.isEmpty())
        {
            m_clients.remove(cid);
            new File(m_msgDir, String.valueOf(cid)).delete();
        }
    }

    /**
     * The messages stored for the client cid, offloaded ones aside, in the
     * order they were stored (IDbUndelData; getMgram reads each).
     */
    public synchronized List getMsgs(long cid)
    {
        ArrayList<StoredMsg> msgs = new ArrayList<StoredMsg>();
        if (m_clients.containsKey(cid))
        {
            for (StoredMsg sm : m_clients.get(cid).values())
            {
                if (!sm.m_offloaded)
                    msgs.add(sm);
            }
        }
        return msgs;
    }

    /** The size of the stored message tracking, 0 if the store does not hold it. */
    public synchronized int getStoredSize(long tracking)
    {
        StoredMsg sm = m_byTracking.get(tracking);
        return sm == null ? 0 : sm.m_size;
    }

    /** The time (ms since the epoch) the message that dbRef (of getMsgs) was stored. */
    public synchronized long getSaveTime(Object dbRef)
    {
        return ((StoredMsg) dbRef).m_file.lastModified();
    }

    /** Whether the store keeps undelivered messages for the client cid. */
    synchronized boolean hasMsgs(long cid)
    {
        TreeMap<Long, StoredMsg> msgs = m_clients.get(cid);
        if (msgs != null)
        {
            for (Iterator<StoredMsg> it = msgs.values().iterator(); it.hasNext(); )
            {
                if (!it.next().m_offloaded)
                    return true;
            }
        }
        return false;
    }

    /**
     * The queue part of the store: this store, whose queue messages
     * getAllQMessageIds lists.
     */
    public BrokerDatabase getIPtpDBQ()
    {
        return this;
    }

    /** The tracking numbers of the queue messages stored, each as its own key and value. */
    public synchronized SortedMap getAllQMessageIds()
    {
        TreeMap<Long, Long> ids = new TreeMap<Long, Long>();
        for (Iterator<TreeMap<Long, StoredMsg>> it = m_queues.values().iterator(); it.hasNext(); )
        {
            for (Iterator<Long> t = it.next().keySet().iterator(); t.hasNext(); )
            {
                Long tracking = t.next();
                ids.put(tracking, tracking);
            }
        }
        return ids;
    }

    /**
     * Sends each message stored, but those flow to disk offloaded, to the
     * standby broker of a replicated pair as it was stored.
     */
    void replicateAll(LogManager log)
    {
        ArrayList<StoredMsg> all;
        synchronized (this)
        {
            all = new ArrayList<StoredMsg>(m_byTracking.values());
        }
        for (int i = 0; i < all.size(); i++)
        {
            StoredMsg sm = all.get(i);
            IMgram m = sm.m_offloaded ? null : read(sm);
            try
            {
                if (m != null)
                    log.replicate(new MsgSavedEvt(sm.m_cid, sm.m_queue, m, sm.m_redelivered));
            }
            catch (IOException e)
            {
                throw new EDatabaseException(sm.m_file.getPath(), e);
            }
        }
    }

    /** Removes every message and durable subscription the store keeps. */
    synchronized void clear()
    {
        ArrayList<Long> all = new ArrayList<Long>(m_byTracking.keySet());
        for (int i = 0; i < all.size(); i++)
            deleteMsg(all.get(i));
        m_durables.clear();
        writeDurables();
    }

    /** The durable subscriptions kept, without clients. */
    synchronized Collection<BrokerSubscription> getDurables()
    {
        return new ArrayList<BrokerSubscription>(m_durables.values());
    }

    /**
     * Keeps the messages of the durable subscriptions alone: those of the
     * clients of an earlier run go.
     */
    synchronized void dropClients()
    {
        HashSet<Long> cids = new HashSet<Long>(m_clients.keySet());
        cids.removeAll(m_durables.keySet());
        for (Iterator<Long> it = cids.iterator(); it.hasNext(); )
            deleteMsgs(it.next(), false);
    }

    /** Keeps bs, a durable subscription. */
    synchronized void saveDurable(BrokerSubscription bs)
    {
        m_durables.put(bs.getId(), bs);
        writeDurables();
    }

    /** Removes the durable subscription id with its messages. */
    synchronized void deleteDurable(long id)
    {
        if (m_durables.remove(id) != null)
            writeDurables();
        deleteMsgs(id, false);
    }

    /**
     * The tracking number, of that node, of the last message received from
     * the routing node, or -1.
     */
    public synchronized long getRoutedReceived(String node)
    {
        long[] received = m_received.get(node);
        return received == null ? -1 : received[0];
    }

    /**
     * Keeps tracking as that of the last message received from the routing
     * node, when stored is the highest tracking number stored here.
     */
    synchronized void saveRoutedReceived(String node, long tracking, long stored)
    {
        m_received.put(node, new long[] {tracking, stored});
        writeReceived();
    }

    /**
     * Notes, of msgs, messages of a queue as the store kept them, the last
     * that came from each routing node, if it came after the last one noted
     * from it: a broker killed after it stored such a message did not note
     * it.
     */
    synchronized void noteRoutedMsgs(List msgs)
    {
        boolean noted = false;
        for (int i = 0; i < msgs.size(); i++)
        {
            IMgram m = (IMgram) msgs.get(i);
            Hashtable properties = m.getSidebandData().getProperties();
            Object node = properties.get(RemoteBroker.NODE_PROPERTY);
            Object tracking = properties.get(RemoteBroker.TRACKING_PROPERTY);
            long[] received = m_received.get(node);
            if (node instanceof String && tracking instanceof Long && (received == null || m.getGuarenteedTrackingNum() > received[1]))
            {
                m_received.put((String) node, new long[] {(Long) tracking, m.getGuarenteedTrackingNum()});
                noted = true;
            }
        }
        if (noted)
            writeReceived();
    }

    private void writeReceived()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            for (Iterator<String> it = m_received.keySet().iterator(); it.hasNext(); )
            {
                String node = it.next();
                out.writeUTF(node);
                out.writeLong(m_received.get(node)[0]);
                out.writeLong(m_received.get(node)[1]);
            }
            write(m_receivedFile, bytes.toByteArray());
        }
        catch (IOException e)
        {
            throw new EDatabaseException(m_receivedFile.getPath(), e);
        }
    }

    private void writeDurables()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            for (Iterator<BrokerSubscription> it = m_durables.values().iterator(); it.hasNext(); )
            {
                BrokerSubscription bs = it.next();
                out.writeLong(bs.getId());
                out.writeUTF(bs.getSubject());
                out.writeUTF(bs.getDurableName());
                out.writeBoolean(bs.isNoLocal());
                out.writeUTF(bs.getUid());
                out.writeLong(bs.getCreationTime());
                out.writeUTF(bs.getSelectorString());
            }
            write(m_durablesFile, bytes.toByteArray());
        }
        catch (IOException e)
        {
            throw new EDatabaseException(m_durablesFile.getPath(), e);
        }
    }

    /** A stored message, as restoreMsgs lists it. */
    private final class StoredMsg implements IDbUndelData
    {
        final long m_cid;
        final String m_queue;
        final long m_tracking;
        File m_file;
        final int m_size;
        boolean m_redelivered;
        final boolean m_offloaded;
        IMgram m_mgram = null;

        /** @param queue the queue it is stored for, or null for the client cid */
        StoredMsg(long cid, String queue, long tracking, File file, int size, boolean redelivered, boolean offloaded)
        {
            m_cid = cid;
            m_queue = queue;
            m_tracking = tracking;
            m_file = file;
            m_size = size;
            m_redelivered = redelivered;
            m_offloaded = offloaded;
        }

        public long getMessageId()
        {
            return m_tracking;
        }

        public long getSequenceNumber()
        {
            return m_tracking;
        }

        public int getMessageSize()
        {
            return m_size;
        }

        public boolean getRedelivery()
        {
            return m_redelivered;
        }

        public boolean getFromRemoteBroker()
        {
            return false;
        }

        public Object getDbRef()
        {
            return this;
        }

        public IMgram getMgram()
        {
            return m_mgram;
        }

        public void setMgram(IMgram m)
        {
            m_mgram = m;
        }

        public HashSet getUndelSubjectIds()
        {
            return null;
        }
    }
}
