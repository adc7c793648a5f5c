/*
 * Stand-in for the broker's recovery log: one file, "log" in the broker's
 * DATA_DIR, to which each event is appended as its header and body. A
 * synchronous add flushes the file. Replay reads the events back in order;
 * a torn last event (the broker was killed while writing it) ends the
 * replay and is cut off. Once the start has redone the log into the store,
 * the log starts empty.
 */
package progress.message.broker;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.util.HashMap;

import progress.message.ft.ReplicationManager;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IStateEvent;

public class LogManager extends DebugObject
{
    /** The longest event body the log takes. */
    private static final int MAX_BODY = 1024 * 1024;

    /** The events the log knows, by type code. */
    private static final Class[] EVENTS = {EOLEvent.class, EOFEvent.class, MsgDeliveredEvt.class, MsgRestoreBeginEvt.class,
                                           MsgRestoreEndEvt.class, SyncMsgRestoreEvt.class, QueueMsgAckedEvt.class,
                                           SubscribeEvt.class, UnsubscribeEvt.class, MsgSavedEvt.class,
                                           RoutedMsgReceivedEvt.class, DurableDisconnectEvt.class, DurableSMOUpdateEvt.class,
                                           DurableStatsEvent.class, DurableTrimEvt.class};

    private static final HashMap<Short, Constructor> s_events = new HashMap<Short, Constructor>();

    private final File m_file;
    private DataOutputStream m_out = null;
    private long m_seqNo = 1;
    private long m_startupSeqNo = 1;

    LogManager(File dataDir) throws ReflectiveOperationException
    {
        super("LogManager");
        m_file = new File(dataDir, "log");
        synchronized (s_events)
        {
            for (int i = 0; i < EVENTS.length && s_events.size() < EVENTS.length; i++)
            {
                Constructor c = constructor(EVENTS[i]);
                s_events.put(newEvent(c, (short) 0).type(), c);
            }
        }
    }

    /**
     * The event of the given type code with the body of body, as the log
     * keeps it.
     *
     * @exception EUnknownLogEventType if the log knows no such event
     */
    public static LogEvent readEvent(short type, byte[] body) throws IOException
    {
        Constructor c;
        synchronized (s_events)
        {
            c = s_events.get(type);
        }
        if (c == null)
            throw new EUnknownLogEventType(String.valueOf(type));
        try
        {
            LogEvent ev = newEvent(c, type);
            ev.readBodyFromStream(new ByteArrayInputStream(body), false);
            return ev;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * Reads the log and hands each event to listener, then starts the log
     * anew; sequence numbers go on from the last one read.
     */
    synchronized void replay(EventListener listener) throws IOException, ReflectiveOperationException
    {
        long offset = 0;
        if (m_file.exists())
        {
            DataInputStream in = new DataInputStream(new FileInputStream(m_file));
            try
            {
                while (true)
                {
                    short type;
                    long seqNo;
                    byte[] body;
                    try
                    {
                        type = in.readShort();
                        seqNo = in.readLong();
                        body = new byte[in.readInt()];
                        in.readFully(body);
                    }
                    catch (EOFException e)
                    {
                        break;
                    }
                    LogEvent ev = readEvent(type, body);
                    ev.setSeqNo(seqNo);
                    m_seqNo = seqNo + ev.getNumSeqNos();
                    listener.onLogEventRead(ev, offset, MAX_BODY);
                    offset += LogEvent.HEADER_LENGTH + body.length;
                }
            }
            finally
            {
                in.close();
            }
        }
        listener.onEndLog(offset);
        try (RandomAccessFile f = new RandomAccessFile(m_file, "rw"))
        {
            f.setLength(0);
        }
        m_out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(m_file, true)));
        m_startupSeqNo = m_seqNo;
    }

    /** The constructor of event that replay uses: the one without arguments, else the one of its type code. */
    private static Constructor constructor(Class event) throws NoSuchMethodException
    {
        Constructor c;
        try
        {
            c = event.getDeclaredConstructor();
        }
        catch (NoSuchMethodException e)
        {
            c = event.getDeclaredConstructor(short.class);
        }
        c.setAccessible(true);
        return c;
    }

    private static LogEvent newEvent(Constructor c, short type) throws ReflectiveOperationException
    {
        return (LogEvent) (c.getParameterCount() == 0 ? c.newInstance() : c.newInstance(type));
    }

    /** The sequence number the next event gets. */
    public synchronized long getSeqNo()
    {
        return m_seqNo;
    }

    /** The sequence number the log went on from at the start. */
    public synchronized long getStartupSeqNo()
    {
        return m_startupSeqNo;
    }

    /**
     * Adds evt to the log, and then executes it; a replicate-only event is
     * for the standby broker of a replicated pair and is not kept here. The
     * active broker of a pair replicates each event to the standby as it
     * adds it.
     *
     * @param sync whether the log is flushed, and the standby has the
     *        event, before this returns
     */
    public void addEvent(IStateEvent evt, boolean sync)
    {
        try
        {
            tryAddEvent(evt, sync);
        }
        catch (ECannotFlushEvents e)
        {
            evt.setFlushUnflushable();
            if (DEBUG)
                debug("not logged: " + evt);
        }
    }

    /**
     * Like addEvent.
     *
     * @exception ECannotFlushEvents if the log is closed or cannot be
     *            written
     */
    public void tryAddEvent(IStateEvent evt, boolean sync) throws ECannotFlushEvents
    {
        ReplicationManager rm = AgentRegistrar.getAgentRegistrar().getReplicationManager();
        long tracking = -1;
        synchronized (this)
        {
            if (m_out == null)
                throw new ECannotFlushEvents(m_file.getPath());
            evt.setSeqNo(m_seqNo);
            m_seqNo += evt.getNumSeqNos();
            if (rm != null)
                tracking = rm.replicateEvent(evt, sync);
            if (!evt.isReplicateOnly())
                write(evt, sync);
        }
        if (tracking >= 0)
        {
            try
            {
                rm.waitForAck(tracking);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        if (!evt.isReplicateOnly())
            evt.exec();
    }

    private void write(IStateEvent evt, boolean sync)
    {
        try
        {
            ByteArrayOutputStream body = new ByteArrayOutputStream(evt.length());
            evt.write2log(body, MAX_BODY);
            m_out.writeShort(evt.type());
            m_out.writeLong(evt.getSeqNo());
            m_out.writeInt(body.size());
            body.writeTo(m_out);
            if (sync)
                m_out.flush();
        }
        catch (IOException e)
        {
            throw new ECannotFlushEvents(e.toString());
        }
        if (DEBUG)
            debug("logged " + evt);
    }

    /**
     * Adds evt for the standby broker of a replicated pair alone, and waits
     * until the standby has it; nothing without a pair.
     */
    public void replicate(LogEvent evt)
    {
        if (!Config.REPLICATED)
            return;
        evt.setReplicateOnly(true);
        addEvent(evt, true);
    }

    /**
     * The stand-in writes each event at once and holds none back, so it
     * keeps no limiter for executed events to release.
     */
    public void releaseLimiter(IStateEvent evt)
    {
    }

    /**
     * Closes the log; a clean stop first ends it with a STANDALONE_END
     * event.
     */
    synchronized void close(boolean clean)
    {
        if (m_out == null)
            return;
        if (clean)
        {
            EOLEvent end = new EOLEvent();
            end.setStatus(EOLEvent.STANDALONE_END);
            tryAddEvent(end, true);
        }
        try
        {
            m_out.close();
        }
        catch (IOException e)
        {
            // the stop goes on
        }
        m_out = null;
    }
}
