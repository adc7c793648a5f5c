/*
 * Drives a replicated primary and backup broker through failover. startPair builds each broker's
 * settings with settings() and launches both as separate processes. The jobs, run in name order,
 * then kill, restart and reconfigure them, while the static fields carry the processes, the
 * settings and, from job3 on, the primary started inside this JVM. Clients use MQTT through Paho
 * and TCP through the client library. Checks read process output through BrokerProcess, or the
 * in-JVM state manager, registrar and component once the primary runs here, and each job expects
 * the roles the one before left.
 */
package progress.message.ft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.bradetec.mf.container.ComponentContext;
import com.bradetec.mf.container.Launcher;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.components.BrokerComponent;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.BrokerStatus;
import progress.message.broker.IClientContext;
import progress.message.broker.IStateListener;
import progress.message.broker.TxnContentMgrFile;
import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.server.LongHolder;
import progress.message.zclient.BrokerProcess;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * A primary and a backup broker, each started from a copy of its shipped
 * settings file with free ports: as processes of their own, the primary
 * later again in this JVM, where a test plays the active's transaction
 * manager and changes its settings. The jobs run in order, each going on
 * from where the one before left the pair.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FailoverTest
{
    /**
     * Temporary directory holding both brokers' data and transaction directories and the primary's
     * settings file that primaryWeight rewrites.
     */
    private static File s_dir;
    private static Properties s_primary;
    private static Properties s_backup;
    /**
     * Replaced each time a job starts a broker anew.
     */
    private static BrokerProcess s_primaryProcess;
    private static BrokerProcess s_backupProcess;
    /**
     * Set only by job3, which starts the primary in this JVM; stopAll stops it only if that
     * happened, and job5 changes its settings through s_context.
     */
    private static BrokerComponent s_component = null;
    private static ComponentContext s_context;

    /** The shipped settings of name, with free ports and directories of their own under dir. */
    public static Properties settings(File dir, String name, String[] ports) throws IOException
    {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("src/main/resources/ft-" + name + ".properties"))
        {
            p.load(in);
        }
        boolean primary = name.equals("primary");
        // ports holds primary tcp, backup tcp, primary mqtt, backup mqtt and then the two
        // replication ports. Each side's peer URLs use the other side's slots, so for the backup
        // tcp is ports[1] and peer_tcp is ports[0]. Any name other than primary takes the backup
        // slots.
        p.setProperty("tcp.ACCEPTOR_URL", "tcp://127.0.0.1:" + ports[primary ? 0 : 1]);
        p.setProperty("mqtt.ACCEPTOR_URL", "mqtt://127.0.0.1:" + ports[primary ? 2 : 3]);
        p.setProperty("peer_tcp.ACCEPTOR_URL", "tcp://127.0.0.1:" + ports[primary ? 1 : 0]);
        p.setProperty("peer_mqtt.ACCEPTOR_URL", "mqtt://127.0.0.1:" + ports[primary ? 3 : 2]);
        p.setProperty("repl1.PRIMARY_PORT", ports[4]);
        p.setProperty("repl1.BACKUP_PORT", ports[5]);
        // Directories named after the broker keep the two sides from sharing data or transaction
        // files.
        p.setProperty("DATA_DIR", new File(dir, name).getPath());
        p.setProperty("TXN_FILE_PATH", new File(dir, name + "-txn").getPath());
        return p;
    }

    @BeforeClass
    public static void startPair() throws Exception
    {
        SessionConfig.IN_BROKER = false;
        s_dir = Files.createTempDirectory("failover").toFile();
        String[] ports = new String[6];
        // Six free ports, in the order settings() reads them.
        for (int i = 0; i < ports.length; i++)
            ports[i] = String.valueOf(BrokerProcess.freePort());
        s_primary = settings(s_dir, "primary", ports);
        s_backup = settings(s_dir, "backup", ports);
        // The same small chunk size on both sides, as job4 checks transaction files that reach the
        // standby in chunks.
        s_primary.setProperty("REPLICATION_CHUNK_SIZE", "300");
        s_backup.setProperty("REPLICATION_CHUNK_SIZE", "300");
        s_primaryProcess = new BrokerProcess(s_dir, "primary", s_primary);
        s_backupProcess = new BrokerProcess(s_dir, "backup", s_backup);
    }

    @AfterClass
    public static void stopAll() throws Exception
    {
        if (s_component != null)
            s_component.stop();
        BrokerProcess.killAll();
    }

    private static String url(Properties settings, String acceptor)
    {
        // Paho and the client library are given tcp URLs, so an mqtt acceptor URL has only its
        // scheme swapped.
        return settings.getProperty(acceptor + ".ACCEPTOR_URL").replace("mqtt:", "tcp:");
    }

    /**
     * A Paho client, clean session off, whose messages go to received. A message is acknowledged
     * before it is handed on, so its PUBACK is queued before a disconnect that follows, which
     * writes what is queued first: else Paho may end the session before it acknowledges, and the
     * broker rightly sends the message again.
     */
    private static MqttClient mqtt(String id, final BlockingQueue<String> received, String... urls) throws Exception
    {
        // Paho uses the constructor URL only when no server list is set; the options below give
        // the whole list, tried in order at each connect, so a client can reach the backup once
        // the primary is gone.
        final MqttClient c = new MqttClient(urls[0], id, new MemoryPersistence());
        c.setManualAcks(true);
        c.setCallback(new MqttCallback()
        {
            public void connectionLost(Throwable cause)
            {
            }

            public void messageArrived(String topic, MqttMessage message) throws MqttException
            {
                c.messageArrivedComplete(message.getId(), message.getQos());
                received.add(new String(message.getPayload()));
            }

            public void deliveryComplete(IMqttDeliveryToken token)
            {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(false);
        options.setServerURIs(urls);
        c.connect(options);
        return c;
    }

    private static void publish(String url, String topic, String... texts) throws Exception
    {
        // MqttClient.publish blocks until a QoS 1 message is acknowledged, so by the disconnect
        // the broker holds every text; each call reuses the client id pub.
        MqttClient p = mqtt("pub", new LinkedBlockingQueue<String>(), url);
        for (int i = 0; i < texts.length; i++)
            p.publish(topic, texts[i].getBytes(), 1, false);
        p.disconnect();
        p.close();
    }

    private static void assertReceived(BlockingQueue<String> received, String... texts) throws InterruptedException
    {
        // Texts must arrive in the given order, each within 10 seconds; a timeout yields null and
        // fails the equals, and extra messages stay in the queue unchecked.
        for (int i = 0; i < texts.length; i++)
            assertEquals(texts[i], received.poll(10, TimeUnit.SECONDS));
    }

    /** A client of the client library whose messages go to received, acknowledged; durably subscribed to subject, if given. */
    private static Connection client(String url, String appId, final BlockingQueue<String> received, String subject)
    {
        Connection c = new Connection(appId, null, new MessageHandler(new IMessageHandler()
        {
            public void handleMessage(Session s, Envelope e)
            {
                if (e.getMgram() != null)
                    received.add(new String(e.getMgram().getBody()));
            }
        }, true, true));
        c.connect(url);
        c.startDelivery();
        // Subscribing happens after delivery has started; a null subject leaves the client without
        // a subscription.
        if (subject != null)
            c.getDefaultSession().submitJMSSubscription(new Subject(subject), new Label(), null, false, false, 4, true);
        return c;
    }

    private static void assertRefused(String url) throws IOException
    {
        String[] hostPort = url.substring(6).split(":");
        try (Socket s = new Socket(hostPort[0], Integer.parseInt(hostPort[1])))
        {
            fail(url + " takes connections");
        }
        catch (IOException expected)
        {
        }
    }

    private static void awaitState(int state) throws InterruptedException
    {
        // Polls this JVM's state manager for up to 400 × 50 ms, 20 seconds, then reports both
        // state names with the backup's output if they differ.
        for (int i = 0; i < 400 && BrokerStateManager.getBrokerStateManager().getState() != state; i++)
            Thread.sleep(50);
        assertEquals("backup: " + s_backupProcess.m_lines, BrokerStatus.State.get(state),
                     BrokerStatus.State.get(BrokerStateManager.getBrokerStateManager().getState()));
    }

    @Test
    public void job1BothWaitThenThePrimaryIsActiveAndTheBackupStandsBy() throws Exception
    {
        s_primaryProcess.await(0, "WAITING", "ACTIVE");
        s_backupProcess.await(0, "WAITING", "STANDBY SYNC", "STANDBY");
        // Connecting and leaving shows the primary takes clients. The standby's TCP and MQTT
        // acceptors refuse connections, and so does its replication port for a client that forbids
        // standby brokers.
        client(url(s_primary, "tcp"), "C0", new LinkedBlockingQueue<String>(), null).disconnect(false);
        assertRefused(url(s_backup, "tcp"));
        assertRefused(url(s_backup, "mqtt"));
        try
        {
            Connection c = new Connection("C0", null, null);
            c.setStandbyBrokerConnectAllowed(false);
            c.connect("tcp://127.0.0.1:" + s_backup.getProperty("repl1.BACKUP_PORT"));
            fail("the standby took a client");
        }
        catch (EGeneralException expected)
        {
        }
    }

    @Test
    public void job2TheBackupTakesOverWithTheDurableSubscriptionsAndTheirMessages() throws Exception
    {
        BlockingQueue<String> mqtt = new LinkedBlockingQueue<String>();
        // Both URLs are given so a later connect through s1Options can reach the backup; with
        // clean session off, s1's a/# subscription outlasts the disconnect.
        MqttClient s1 = mqtt("s1", mqtt, url(s_primary, "mqtt"), url(s_backup, "mqtt"));
        s1.subscribe("a/#", 1);
        s1.disconnect();
        BlockingQueue<String> durable = new LinkedBlockingQueue<String>();
        // D1 leaves a durable subscription to k.#, which the MQTT topic k/x published below
        // reaches.
        client(url(s_primary, "tcp"), "D1", durable, "k.#").disconnect(false);
        publish(url(s_primary, "mqtt"), "a/b", "m1", "m2", "m3");
        publish(url(s_primary, "mqtt"), "k/x", "k1", "k2", "k3");
        // The primary is killed without an orderly shutdown, so the backup must take over from
        // what it had already been sent.
        s_primaryProcess.m_process.destroyForcibly().waitFor();
        s_backupProcess.await(0, "STANDBY", "ACTIVE");
        // Paho tries the dead primary first, then the backup; the subscription is made again
        // before the stored m1 to m3 are checked.
        s1.connect(s1Options());
        s1.subscribe("a/#", 1);
        assertReceived(mqtt, "m1", "m2", "m3");
        s1.disconnect();
        // The same app id and subject pick up the durable subscription kept on the backup.
        Connection d1 = client(url(s_backup, "tcp"), "D1", durable, "k.#");
        assertReceived(durable, "k1", "k2", "k3");
        d1.disconnect(false);
    }

    private static MqttConnectOptions s1Options()
    {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(false);
        options.setServerURIs(new String[] {url(s_primary, "mqtt"), url(s_backup, "mqtt")});
        return options;
    }

    /** The durable subscription of the client id here counts count messages, once counted, and lost its client after from. */
    private static void assertDurableKept(String id, long count, long from) throws Exception
    {
        // Polls up to 50 × 100 ms for the subscription's message count; counted stays -1 while no
        // subscription of id is found.
        long counted = -1;
        for (int i = 0; i < 50 && counted != count; i++)
        {
            Thread.sleep(100);
            for (Object dsd : s_component.getDurableSubscriptions(""))
                if (((IDurableSubscriptionData) dsd).getClientID().equals(id))
                    counted = ((IDurableSubscriptionData) dsd).getMessageCount();
        }
        assertEquals(count, counted);
        // The durable's client context is found by its $DURABLE$<id>$ prefix; if none matches,
        // disconnected stays 0 and the range check below fails.
        long disconnected = 0;
        for (Object cc : AgentRegistrar.getAgentRegistrar().getDurableManager().getAllDurableCCs())
            if (((IClientContext) cc).getAppid().startsWith("$DURABLE$" + id + "$"))
                disconnected = ((IClientContext) cc).getDisconnectTime();
        assertTrue(disconnected >= from && disconnected <= System.currentTimeMillis());
    }

    @Test
    public void job2bAtAStartOfBothTheBrokerActiveLastIsActiveAgain() throws Exception
    {
        // late is stored on the backup, active since job2, which is then stopped so both brokers
        // start again.
        publish(url(s_backup, "mqtt"), "a/b", "late");
        s_backupProcess.kill();
        s_primaryProcess = new BrokerProcess(s_dir, "primary", s_primary);
        s_backupProcess = new BrokerProcess(s_dir, "backup", s_backup);
        // The backup, active last, becomes active again and the primary stands by.
        s_backupProcess.await(0, "WAITING", "ACTIVE");
        s_primaryProcess.await(0, "WAITING", "STANDBY SYNC", "STANDBY");
        BlockingQueue<String> mqtt = new LinkedBlockingQueue<String>();
        // s1 reconnects to the backup alone and must receive the message published before the
        // restart.
        MqttClient s1 = mqtt("s1", mqtt, url(s_backup, "mqtt"));
        s1.subscribe("a/#", 1);
        assertReceived(mqtt, "late");
        s1.disconnect();
    }

    /** Sets the WEIGHT of repl1 in the settings file of the primary's process, which takes it while it runs. */
    private static void primaryWeight(String weight) throws IOException
    {
        // A clone keeps s_primary unchanged; only the file the running primary reads gets the new
        // weight.
        Properties p = (Properties) s_primary.clone();
        p.setProperty("repl1.WEIGHT", weight);
        try (OutputStream out = new FileOutputStream(new File(s_dir, "primary.properties")))
        {
            p.store(out, null);
        }
    }

    @Test
    public void job2cOfTwoActiveBrokersThatConnectAgainTheOneWithClientsStaysActive() throws Exception
    {
        // Output line counts taken now make the awaits below look only at lines written from here
        // on.
        int primary = s_primaryProcess.m_lines.size();
        int backup = s_backupProcess.m_lines.size();
        // With weight 0 the primary, until now the standby, must log that it is running and take
        // the MQTT client s3, leaving two active brokers.
        primaryWeight("0");
        s_primaryProcess.awaitLine(primary, "is running");
        BlockingQueue<String> mqtt = new LinkedBlockingQueue<String>();
        MqttClient s3 = mqtt("s3", mqtt, url(s_primary, "mqtt"));
        s3.subscribe("w/#", 1);
        s3.disconnect();
        // After weight 1 is restored, the backup must log that it drops its clients and fall back
        // to standby, so the primary, holding s3's session, stays active.
        primaryWeight("1");
        s_backupProcess.awaitLine(backup, "this broker drops its clients");
        s_backupProcess.await(backup, "STANDBY SYNC", "STANDBY");
        assertRefused(url(s_backup, "mqtt"));
        publish(url(s_primary, "mqtt"), "w/x", "w1");
        // Killing the primary then checks that w1, stored there, reached the backup before it took
        // over.
        s_primaryProcess.kill();
        s_backupProcess.await(backup, "STANDBY", "ACTIVE");
        s3.connect(s1Options());
        s3.subscribe("w/#", 1);
        assertReceived(mqtt, "w1");
        s3.disconnect();
    }

    @Test
    public void job3TheRestartedPrimarySyncsWhatTheBackupMadeAndTakesOverWithIt() throws Exception
    {
        BlockingQueue<String> mqtt = new LinkedBlockingQueue<String>();
        // s2's subscription and n1 and n2 are made only on the backup, while the primary is down.
        MqttClient s2 = mqtt("s2", mqtt, url(s_backup, "mqtt"));
        s2.subscribe("c/#", 1);
        s2.disconnect();
        publish(url(s_backup, "mqtt"), "c/x", "n1", "n2");
        // C1 stays connected, so the primary started below must learn of it through the sync.
        Connection c1 = client(url(s_backup, "tcp"), "C1", new LinkedBlockingQueue<String>(), null);
        final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());
        // Registered before the component starts, so each state change of the primary here is
        // recorded.
        BrokerStateManager.getBrokerStateManager().registerListener(new IStateListener()
        {
            public void stateChanging(int newState)
            {
            }

            public void stateChanged(int newState)
            {
                states.add(newState);
            }
        });
        int from = s_backupProcess.m_lines.size();
        // The primary now runs inside this JVM from its settings, so the state manager and
        // registrar used below are its own.
        s_context = Launcher.createContext(s_primary);
        s_component = new BrokerComponent();
        s_component.init(s_context);
        s_component.start();
        awaitState(BrokerStatus.STANDBY);
        // The listener may record STANDBY after the state manager reports it, so the list is
        // polled for up to 5 seconds before the order check.
        for (int i = 0; i < 100 && !states.contains(BrokerStatus.STANDBY); i++)
            Thread.sleep(50);
        assertTrue(states.toString(), states.indexOf(BrokerStatus.STANDBY_SYNC) < states.indexOf(BrokerStatus.STANDBY));
        // The backup, seeing the primary back, must pass through ACTIVE SYNC to ACTIVE in output
        // written after from.
        s_backupProcess.await(from, "ACTIVE SYNC", "ACTIVE");
        // Taken before D2 exists, so D2's disconnect time must lie between this and the check in
        // assertDurableKept.
        long disconnected = System.currentTimeMillis();
        client(url(s_backup, "tcp"), "D2", new LinkedBlockingQueue<String>(), "e.#").disconnect(false);
        publish(url(s_backup, "mqtt"), "e/x", "o1", "o2");
        // While still standby, the primary already knows C1 by its client id.
        assertEquals("C1", AgentRegistrar.getAgentRegistrar().getClient(c1.getClientId()).getAppid());
        // Once the backup dies the primary here turns active; the wait for the running state is
        // capped at 100 × 50 ms.
        s_backupProcess.m_process.destroyForcibly().waitFor();
        awaitState(BrokerStatus.ACTIVE);
        for (int i = 0; i < 100 && progress.message.broker.Broker.getBroker().getState() != progress.message.broker.Broker.STATE_RUNNING; i++)
            Thread.sleep(50);
        assertEquals("C1", AgentRegistrar.getAgentRegistrar().getClient(c1.getClientId()).getAppid());
        // D2's durable subscription must have arrived with o1 and o2 and with its disconnect time.
        assertDurableKept("D2", 2, disconnected);
        // s2 reconnects to the primary and must get n1 and n2, made on the backup before the
        // primary returned.
        s2 = mqtt("s2", mqtt, url(s_primary, "mqtt"));
        s2.subscribe("c/#", 1);
        assertReceived(mqtt, "n1", "n2");
        s2.disconnect();
    }

    private static IMgram message(String text)
    {
        Message msg = new Message("t.x");
        msg.setBody(text.getBytes());
        return MgramFactory.getMgramFactory().buildMessage(0, 0, new Envelope(msg, new Label()));
    }

    /** The texts of the messages of a transaction file, and whether it ends with the EOF marker; the tracking numbers count from 1. */
    private static List<String> read(File file) throws Exception
    {
        ArrayList<String> texts = new ArrayList<String>();
        // Starts at -1, so a record that leaves it unset fails the first check.
        LongHolder tracking = new LongHolder(-1);
        try (InputStream in = new FileInputStream(file))
        {
            // The loop ends only through an IOException, and the catch returns what was read; an
            // assertion failure is not an IOException and still fails the test.
            while (true)
            {
                IMgram m = TxnContentMgrFile.unserialize(in, tracking);
                texts.add(m.getBrokerHandle().isTxnEOFMarker() ? "EOF" : new String(m.getBody()));
                assertEquals(texts.size(), tracking.getValue());
            }
        }
        catch (IOException end)
        {
            return texts;
        }
    }

    private static void write(TxnFileReplicationOutputStream out, int tracking, String... texts)
    {
        // Tracking numbers run upward from tracking, the text EOF writes the end marker instead of
        // a message, and one flush follows the whole run.
        for (int i = 0; i < texts.length; i++)
            out.write(tracking + i, texts[i].equals("EOF") ? TxnContentMgrFile.createEOFMarker() : message(texts[i]));
        out.flush();
    }

    @Test
    public void job4TransactionFilesReachTheStandbyInChunksAndByTheSyncPastOneNotOfMgrams() throws Exception
    {
        // Txn7, one message plus the marker, and Txn8, 500 seeded random bytes that are no mgrams,
        // go into the primary's transaction directory before the backup starts. Its sync must copy
        // the one and get past the other.
        File txn = new File(s_primary.getProperty("TXN_FILE_PATH"));
        try (OutputStream out = new FileOutputStream(new File(txn, "Txn7")))
        {
            TxnContentMgrFile.serialize(out, 1, message("t1"));
            TxnContentMgrFile.serialize(out, 2, TxnContentMgrFile.createEOFMarker());
        }
        byte[] notMgrams = new byte[500];
        new Random(1).nextBytes(notMgrams);
        Files.write(new File(txn, "Txn8").toPath(), notMgrams);
        // job3 killed the backup, so it starts anew and syncs from the primary running here.
        s_backupProcess = new BrokerProcess(s_dir, "backup", s_backup);
        s_backupProcess.await(0, "STANDBY");
        File standby = new File(s_backup.getProperty("TXN_FILE_PATH"));
        assertEquals(List.of("t1", "EOF"), read(new File(standby, "Txn7")));

        // Written by the active in this JVM through the replication stream; file number 9 appears
        // on the standby as Txn9.
        write(new TxnFileReplicationOutputStream(9, false), 1, "first of several chunks", "second", "third", "fourth", "EOF");
        assertEquals(List.of("first of several chunks", "second", "third", "fourth", "EOF"), read(new File(standby, "Txn9")));

        TxnFileReplicationOutputStream out = new TxnFileReplicationOutputStream(11, true);
        write(out, 1, "u1", "u2");
        File cut = new File(standby, "Txn11");
        // Three bytes are cut off the standby's copy, so its last record, u2, is incomplete.
        try (RandomAccessFile f = new RandomAccessFile(cut, "rw"))
        {
            f.setLength(f.length() - 3);
        }
        // Writing again from tracking number 2 must leave exactly u1, u2 and EOF, so the cut u2 is
        // neither kept torn nor doubled.
        write(out, 2, "u2", "EOF");
        assertEquals(List.of("u1", "u2", "EOF"), read(cut));
    }

    /** The standby stops answering while the active waits for its acknowledgement under the registrar's lock. */
    @Test(timeout = 60000)
    public void job4bAnActiveWhoseStandbyGoesWhileItWaitsForAnAcknowledgementGoesOnAlone() throws Exception
    {
        Connection d3 = client(url(s_primary, "tcp"), "D3", new LinkedBlockingQueue<String>(), "g.#");
        // SIGSTOP freezes the backup's process without closing its connections, which needs a
        // system with the kill command. The disconnect and the new client must still finish within
        // the 60-second timeout.
        new ProcessBuilder("kill", "-STOP", String.valueOf(s_backupProcess.m_process.pid())).start().waitFor();
        d3.disconnect(false);
        client(url(s_primary, "tcp"), "C3", new LinkedBlockingQueue<String>(), null).disconnect(false);
        // The frozen process is ended, and a fresh backup must reach STANDBY for job5.
        s_backupProcess.kill();
        s_backupProcess = new BrokerProcess(s_dir, "backup", s_backup);
        s_backupProcess.await(0, "STANDBY");
    }

    @Test
    public void job5ChangesOfTheReplicationConnectionReachItsChannel() throws Exception
    {
        // Changes go through the component's context rather than the file and must reach the
        // running channel.
        Properties changed = (Properties) s_primary.clone();
        changed.setProperty("repl1.WEIGHT", "5");
        changed.setProperty("repl1.BACKUP_ADDR", "localhost");
        int from = s_backupProcess.m_lines.size();
        s_context.update(changed);
        ReplicationChannel channel = ReplicationChannel.getChannel("repl1");
        assertEquals(5, channel.getWeight());
        assertTrue(channel.getRemoteURL(), channel.getRemoteURL().startsWith("tcp://localhost:"));
        // Dropping every repl1 key and updating again must remove the channel, and the backup must
        // then report ACTIVE in new output.
        changed.stringPropertyNames().stream().filter(k -> k.startsWith("repl1.")).forEach(changed::remove);
        s_context.update(changed);
        assertNull(ReplicationChannel.getChannel("repl1"));
        assertNotNull(s_backupProcess.await(from, "ACTIVE"));
    }
}
