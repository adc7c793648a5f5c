package progress.message.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import progress.message.dbq.IQueryCancelCheck;
import progress.message.dbsc.data.IDbUndelData;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.Subject;

/**
 * The recovery log and the message store as a restart finds them.
 */
public class LogAndStoreTest
{
    private static List<LogEvent> replay(LogManager log) throws Exception
    {
        final List<LogEvent> events = new ArrayList<LogEvent>();
        log.replay(new EventListener()
        {
            public void onLogEventRead(LogEvent ev, long offset, long buffer_size)
            {
                events.add(ev);
            }

            public void onEndLog(long largest_offset_written)
            {
            }
        });
        return events;
    }

    @Test
    public void theLogReplaysWhatItKeptUpToATornEvent() throws Exception
    {
        File dir = Files.createTempDirectory("log").toFile();
        LogManager log = new LogManager(dir);
        assertTrue(replay(log).isEmpty());
        log.addEvent(new MsgDeliveredEvt(7), true);
        LogEvent standby = new MsgRestoreBeginEvt(1, 2, false, false, 100);
        standby.setReplicateOnly(true);
        log.addEvent(standby, true);
        log.addEvent(new MsgRestoreEndEvt(3, 4), true);
        long next = log.getSeqNo();
        try (DataOutputStream torn = new DataOutputStream(new FileOutputStream(new File(dir, "log"), true)))
        {
            torn.writeShort(2);
            torn.writeLong(next);
            torn.writeInt(8);
            torn.write(new byte[3]);
        }
        log = new LogManager(dir);
        List<LogEvent> events = replay(log);
        assertEquals(2, events.size());
        assertEquals(7, ((MsgDeliveredEvt) events.get(0)).getTracking());
        assertEquals(4, ((MsgRestoreEndEvt) events.get(1)).getRestoreId());
        assertEquals(next, log.getSeqNo());
        log.close(true);
        try
        {
            log.tryAddEvent(new MsgDeliveredEvt(8), true);
            fail("added to a closed log");
        }
        catch (ECannotFlushEvents expected)
        {
        }
        events = replay(new LogManager(dir));
        assertEquals(1, events.size());
        assertTrue(events.get(0) instanceof EOLEvent);
    }

    private static IMgram delivery(long tracking)
    {
        Message msg = new Message();
        msg.setSubject(new Subject("s"));
        msg.setBody(("m" + tracking).getBytes());
        Label label = new Label();
        label.setPersistent(true);
        label.setGuaranteed(true);
        IMgram published = MgramFactory.getMgramFactory().buildMessage(0, 0, new Envelope(msg, label));
        return MgramFactory.getMgramFactory().buildDelivery(published, 0, 9, tracking, false);
    }

    private static String ids(List batch)
    {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; batch != null && i < batch.size(); i++)
        {
            IDbUndelData undel = (IDbUndelData) batch.get(i);
            ids.append(undel.getMessageId()).append(undel.getRedelivery() ? "r " : " ");
        }
        return ids.toString().trim();
    }

    @Test
    public void theStoreListsUndeliveredMessagesInBatchesAndKeepsThemAcrossStarts() throws Exception
    {
        File dir = Files.createTempDirectory("store").toFile();
        BrokerDatabase db = new BrokerDatabase(dir);
        for (long t = 1; t <= 5; t++)
            db.save(9, delivery(t), false, false);
        db.save(9, delivery(6), true, false);
        final boolean[] cancel = {false};
        IQueryCancelCheck chk = new IQueryCancelCheck()
        {
            public boolean cancelQuery()
            {
                return cancel[0];
            }

            public void beginDbWork()
            {
            }

            public void endDbWork()
            {
            }
        };
        MsgRestorePos pos = new MsgRestorePos();
        assertEquals("1 2", ids(db.restoreMsgs(chk, 9, pos, 2, false, 0)));
        pos.update(2, 2);
        assertEquals("3 4", ids(db.restoreMsgs(chk, 9, pos, 2, false, 0)));
        pos.update(4, 4);
        assertEquals("5", ids(db.restoreMsgs(chk, 9, pos, 2, false, 0)));
        pos.update(5, 5);
        assertNull(db.restoreMsgs(chk, 9, pos, 2, false, 0));
        db.setRedelivered(3);
        db.deleteMsg(1);
        cancel[0] = true;
        try
        {
            db.restoreMsgs(chk, 9, new MsgRestorePos(), 2, false, 0);
            fail("a cancelled query went on");
        }
        catch (InterruptedIOException expected)
        {
        }
        cancel[0] = false;
        db = new BrokerDatabase(dir);
        List batch = db.restoreMsgs(chk, 9, new MsgRestorePos(), 10, true, 0);
        assertEquals("2 3r 4 5", ids(batch));
        IMgram m = db.getMgram(chk, ((IDbUndelData) batch.get(1)).getDbRef(), 3, 3, null);
        assertEquals("m3", new String(m.getBody()));
        assertEquals(3, m.getBrokerHandle().getDbTracking());
        assertTrue(m.getBrokerHandle().isFromDB());
        assertNull("offloaded messages do not outlive the broker", db.getOffloadedMgram(6, 9));
        assertEquals(5, db.getMaxTracking());
        assertTrue(db.hasMsgs(9));
    }
}
