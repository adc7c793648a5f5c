/*
 * Starts a broker component in-process on a TCP acceptor with a data directory of the test's
 * choosing. It calls the durable-subscription management methods of the component: list, browse,
 * read, search, remove and trim messages, and delete subscriptions. Wire clients from
 * ClientWireTest hold the durable D on d.# or publish to it, and they find the port through the
 * acceptor holder. One test checks that a second trim claim on a tracker blocks until the first is
 * released. Another checks that a large stats event writes its declared length. A third checks
 * that a restart on the same directory restores a client context's state.
 */
package progress.message.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

import com.bradetec.mf.common.MFException;
import com.bradetec.mf.container.Launcher;
import com.bradetec.mq.common.runtime.IBrowseToken;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.common.runtime.IMessageHeader;
import com.bradetec.mq.common.runtime.IMessageHeaderToken;
import com.bradetec.mq.common.runtime.MFDurableOperationException;
import com.bradetec.mq.components.BrokerComponent;

import progress.message.zclient.ClientWireTest;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;

/**
 * Management of the durable subscriptions, as the console calls the broker
 * component, and their state across a restart (the log events redone).
 */
public class DurableManagementTest
{
    private static BrokerComponent start(File dir) throws Exception
    {
        Properties settings = new Properties();
        settings.setProperty("ACCEPTORS", "tcp");
        // Port 0 lets the system pick a free port, and url() reads the bound port back from the
        // tcp acceptor.
        settings.setProperty("tcp.ACCEPTOR_URL", "tcp://127.0.0.1:0");
        settings.setProperty("DATA_DIR", dir.getPath());
        BrokerComponent component = new BrokerComponent();
        component.init(Launcher.createContext(settings));
        component.start();
        return component;
    }

    private static String url()
    {
        return "tcp://127.0.0.1:" + AcceptorHolder.getAcceptorHolder().getAcceptor("tcp").getServerSocket().getPort();
    }

    /** The durable subscription D of the client D on d.#, taken. */
    private static Connection durable()
    {
        Connection d = ClientWireTest.client(url(), "D", new LinkedBlockingQueue<Envelope>(), false);
        ClientWireTest.subscribe(d, "d.#", true);
        return d;
    }

    private static void publish(String... texts)
    {
        // A new client for every call, disconnected after its texts are published.
        Connection p = ClientWireTest.client(url(), "P", new LinkedBlockingQueue<Envelope>(), true);
        for (int i = 0; i < texts.length; i++)
            ClientWireTest.publish(p, "d.x", texts[i]);
        p.disconnect(false);
    }

    private static IDurableSubscriptionData subscription(BrokerComponent component) throws Exception
    {
        // Asserts that exactly one durable exists, so callers can take the first entry.
        ArrayList list = component.getDurableSubscriptions(null);
        assertEquals(1, list.size());
        return (IDurableSubscriptionData) list.get(0);
    }

    @Test
    public void managementListsBrowsesTrimsAndDeletesDurableSubscriptions() throws Exception
    {
        BrokerComponent component = start(Files.createTempDirectory("durables").toFile());
        try
        {
            Connection d = durable();
            try
            {
                // Browsing while D is still connected must fail with error code 2. D disconnects
                // right after, so the later browsing can work.
                component.createDurableBrowseToken(null, "D", "D", false, true);
                fail("browsed a connected durable subscription");
            }
            catch (MFDurableOperationException e)
            {
                assertEquals(2, e.getErrorCode());
            }
            d.disconnect(false);
            // each by a client of its own, as MQTT clients publish
            publish("m1");
            publish("m2");
            publish("m3");
            // The durable is listed under the empty user name, which deleteDurableSubscriptions
            // uses at the end.
            assertTrue(component.getUsersWithDurableSubscriptions(null).contains(""));
            IDurableSubscriptionData dsd = subscription(component);
            assertEquals("D", dsd.getClientID());
            assertEquals("D", dsd.getSubscriptionName());
            assertEquals(3, dsd.getMessageCount());
            long size = dsd.getMessageSize();
            assertTrue(size > 0);

            // Asking for two headers at a time, the second call returns the remaining one. Three
            // distinct ids then cover all three published messages.
            IBrowseToken browser = component.createDurableBrowseTokenFromDSD(dsd, true);
            ArrayList headers = component.getBrowseMessages(browser, 2);
            assertEquals(2, headers.size());
            headers.addAll(component.getBrowseMessages(browser, 2));
            HashSet<String> ids = new HashSet<String>();
            for (Object header : headers)
                ids.add(((IMessageHeader) header).getJMSMessageID());
            assertEquals(3, ids.size());
            // The id of the header at index 1 is looked up with an ID: prefix, and its body must
            // contain m2.
            String id = ((IMessageHeader) headers.get(1)).getJMSMessageID();
            IMessageHeaderToken m2 = component.createDurableMessageHeaderTokenDSD(dsd, "ID:" + id);
            assertTrue(new String(component.getMessage(m2).getBytes()).contains("m2"));
            assertEquals(id, component.searchMessage(m2).getJMSMessageID());
            // After removal, search returns null, getMessage throws MFException, and the count
            // drops from 3 to 2.
            component.removeMessage(m2);
            assertNull(component.searchMessage(m2));
            try
            {
                component.getMessage(m2);
                fail("got a removed message");
            }
            catch (MFException e)
            {
            }
            assertEquals(2, subscription(component).getMessageCount());
            // A closed browser must refuse further reads with error code 5.
            component.closeBrowser(browser);
            try
            {
                component.getBrowseMessages(browser, 1);
                fail("browsed with a closed browser");
            }
            catch (MFDurableOperationException e)
            {
                assertEquals(5, e.getErrorCode());
            }

            browser = component.createDurableBrowseTokenFromDSD(dsd, true);
            // Trimming up to the current time removes every remaining message, so both count and
            // size go to 0.
            component.trimMessages(browser, System.currentTimeMillis());
            assertEquals(0, subscription(component).getMessageCount());
            assertEquals(0, subscription(component).getMessageSize());
            // Deleting all of the empty user's subscriptions must leave none.
            component.deleteDurableSubscriptions("", component.getDurableSubscriptions(""));
            assertTrue(component.getDurableSubscriptions("").isEmpty());
        }
        finally
        {
            component.stop();
        }
    }

    @Test
    public void aSecondTrimWaitsUntilTheFirstEnds() throws Exception
    {
        BrokerComponent component = start(Files.createTempDirectory("trims").toFile());
        try
        {
            // the durable is held by its client while both trims run
            durable();
            // The tracker of the only durable client context. The first claim on it must return
            // true.
            final DurableCCTracker tracker = ((ClientContext) AgentRegistrar.getAgentRegistrar().getDurableManager()
                                              .getAllDurableCCs().iterator().next()).getTracker();
            assertTrue(tracker.setSubscriptionTrimInProgress(true, null));
            // A second claim on another thread must block: it is still alive after 300 ms, and it
            // must end within 2 s of the release.
            Thread second = new Thread(() -> tracker.setSubscriptionTrimInProgress(true, null));
            second.start();
            second.join(300);
            assertTrue("the second trim did not wait", second.isAlive());
            tracker.setSubscriptionTrimInProgress(false, null);
            second.join(2000);
            assertFalse(second.isAlive());
            // After the second thread's claim, a trim must again be reported in progress.
            assertTrue(tracker.isSubscriptionTrimInProgress(false));
        }
        finally
        {
            component.stop();
        }
    }

    @Test
    public void theStatsOfManyDurablesFitTheLog() throws Exception
    {
        DurableStatsEvent stats = new DurableStatsEvent();
        // 6000 stats are written with 1024 * 1024 as the second argument. The bytes written must
        // equal the event's length less LogEvent.HEADER_LENGTH, so nothing is cut.
        for (int i = 0; i < 6000; i++)
            stats.addStat(i, 1, 10);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        stats.write2log(out, 1024 * 1024);
        assertEquals(stats.length() - LogEvent.HEADER_LENGTH, out.size());
    }

    @Test
    public void aRestartKeepsCountDisconnectTimeAndPreviousAndRestoringBrokers() throws Exception
    {
        File dir = Files.createTempDirectory("restart").toFile();
        BrokerComponent component = start(dir);
        IClientContext cc;
        long disconnected;
        try
        {
            // D is made and disconnected, and then two messages are queued for it.
            durable().disconnect(false);
            publish("m1", "m2");
            cc = (IClientContext) AgentRegistrar.getAgentRegistrar().getDurableManager().getAllDurableCCs().iterator().next();
            disconnected = cc.getDisconnectTime();
            assertTrue(disconnected > 0);
            // The context is made its own previous and restoring broker, so after the restart both
            // can be checked against its id.
            cc.setCWADSPreviousBroker(cc);
            cc.setCWADSRestoringBroker(cc);
        }
        finally
        {
            component.stop();
        }
        // Restarting on the same directory must bring back the context with its disconnect time,
        // both broker links and the two queued messages.
        component = start(dir);
        try
        {
            IClientContext after = AgentRegistrar.getAgentRegistrar().getClient(cc.getId());
            assertNotNull(after);
            assertEquals(disconnected, after.getDisconnectTime());
            assertEquals(cc.getId(), after.getCWADSPreviousBroker().getId());
            assertEquals(cc.getId(), after.getCWADSRestoringBroker().getId());
            assertEquals(2, subscription(component).getMessageCount());
        }
        finally
        {
            component.stop();
        }
    }
}
