package progress.message.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

import com.bradetec.mf.container.Launcher;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.components.BrokerComponent;

import progress.message.ft.FailoverTest;
import progress.message.zclient.BrokerProcess;
import progress.message.zclient.ClientWireTest;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.SessionConfig;

/**
 * The primary of the shipped replicated pair in a process of its own, the
 * backup in this JVM: after a failover the backup's durable subscription
 * has the message count and the disconnect time it had on the primary.
 */
public class DurableFailoverTest
{
    private static void awaitState(int state) throws InterruptedException
    {
        for (int i = 0; i < 400 && BrokerStateManager.getBrokerStateManager().getState() != state; i++)
            Thread.sleep(50);
        assertEquals(BrokerStatus.State.get(state), BrokerStatus.State.get(BrokerStateManager.getBrokerStateManager().getState()));
    }

    @Test
    public void afterAFailoverTheBackupKeepsCountAndDisconnectTime() throws Exception
    {
        SessionConfig.IN_BROKER = false;
        File dir = Files.createTempDirectory("durablefailover").toFile();
        String[] ports = new String[6];
        for (int i = 0; i < ports.length; i++)
            ports[i] = String.valueOf(BrokerProcess.freePort());
        Properties primarySettings = FailoverTest.settings(dir, "primary", ports);
        BrokerProcess primary = new BrokerProcess(dir, "primary", primarySettings);
        BrokerComponent backup = new BrokerComponent();
        backup.init(Launcher.createContext(FailoverTest.settings(dir, "backup", ports)));
        backup.start();
        try
        {
            primary.await(0, "WAITING", "ACTIVE");
            awaitState(BrokerStatus.STANDBY);
            String url = primarySettings.getProperty("tcp.ACCEPTOR_URL");
            Connection d = ClientWireTest.client(url, "D", new LinkedBlockingQueue<Envelope>(), false);
            ClientWireTest.subscribe(d, "d.#", true);
            long before = System.currentTimeMillis();
            d.disconnect(false);
            Connection p = ClientWireTest.client(url, "P", new LinkedBlockingQueue<Envelope>(), true);
            ClientWireTest.publish(p, "d.x", "m1");
            ClientWireTest.publish(p, "d.x", "m2");
            p.disconnect(false);
            primary.m_process.destroyForcibly().waitFor();
            awaitState(BrokerStatus.ACTIVE);
            ArrayList list = backup.getDurableSubscriptions("");
            for (int i = 0; i < 50 && (list.size() != 1 || ((IDurableSubscriptionData) list.get(0)).getMessageCount() != 2); i++)
            {
                Thread.sleep(100);
                list = backup.getDurableSubscriptions("");
            }
            assertEquals(1, list.size());
            assertEquals(2, ((IDurableSubscriptionData) list.get(0)).getMessageCount());
            IClientContext cc = (IClientContext) AgentRegistrar.getAgentRegistrar().getDurableManager().getAllDurableCCs().iterator().next();
            assertTrue(cc.getDisconnectTime() >= before && cc.getDisconnectTime() <= System.currentTimeMillis());
        }
        finally
        {
            backup.stop();
            BrokerProcess.killAll();
        }
    }
}
