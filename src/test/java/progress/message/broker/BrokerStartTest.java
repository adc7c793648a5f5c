/*
 * Starts a broker component in-process from a properties context and checks what it reaches: the
 * running state, standalone status, and shutdown only once it is stopped. Every test starts
 * through start(Properties), which sets the broker name before init and start, and the @After
 * method stops the component after each test. The listener test records each state that a
 * registered IStateListener is told about during start. The error-file test captures standard
 * output while starting, to read what the broker reports about its message files.
 */
package progress.message.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import com.bradetec.mf.container.Launcher;
import com.bradetec.mq.components.BrokerComponent;

public class BrokerStartTest
{
    /**
     * JUnit 4 makes a new test instance for each test method, so each test gets its own component.
     */
    private BrokerComponent m_component = new BrokerComponent();

    @After
    public void stop() throws Exception
    {
        // In startReachesTheRunningStateAndStops this runs after the test has already stopped the
        // component, so stop is called a second time there.
        m_component.stop();
    }

    private void start() throws Exception
    {
        start(new Properties());
    }

    private void start(Properties settings) throws Exception
    {
        // The name is set on whatever settings come in, so every start names the broker
        // TestBroker, which the first test checks through getBrokerName.
        settings.setProperty("BROKER_NAME", "TestBroker");
        m_component.init(Launcher.createContext(settings));
        m_component.start();
    }

    @Test
    public void startReachesTheRunningStateAndStops() throws Exception
    {
        start();
        assertEquals("TestBroker", m_component.getBrokerName());
        assertEquals(Broker.STATE_RUNNING, Broker.getBroker().getState());
        assertEquals(BrokerStatus.STANDALONE, BrokerStateManager.getBrokerStateManager().getState());
        assertFalse(Broker.isInShutdown());
        // isInShutdown is false while the broker runs and must turn true once stop returns.
        m_component.stop();
        assertTrue(Broker.isInShutdown());
    }

    @Test
    public void eachListenerHearsEachChange() throws Exception
    {
        final List<Integer> changing = new ArrayList<Integer>();
        final List<Integer> changed = new ArrayList<Integer>();
        IStateListener listener = new IStateListener()
        {
            public void stateChanging(int state)
            {
                changing.add(state);
            }

            public void stateChanged(int state)
            {
                changed.add(state);
            }
        };
        // Registered before start so the listener hears every transition from the initial state 0
        // onward.
        BrokerStateManager.getBrokerStateManager().registerListener(listener);
        start();
        // stateChanging is expected for each target from STARTUP to STANDALONE, which is the
        // sublist from index 1 to 5. stateChanged also receives the initial 0 first, so its list
        // is one element longer.
        List<Integer> startup = Arrays.asList(0, BrokerStatus.STARTUP, BrokerStatus.RECOVERY,
                                              BrokerStatus.RECOVERY_COMPLETE, BrokerStatus.STANDALONE);
        assertEquals(startup.subList(1, 5), changing);
        assertEquals(startup, changed);
    }

    @Test
    public void theErrorMessageFilesAreReadAtTheStart() throws Exception
    {
        File dir = Files.createTempDirectory("errors").toFile();
        // One file with three $error entries, so the broker is expected to report reading 3
        // messages from b.err.
        Files.write(new File(dir, "b.err").toPath(), "$error 1\none\n$error 2\ntwo\n$error 28\nmany\n".getBytes());
        Properties settings = new Properties();
        settings.setProperty("ERROR_MSG_FILES_DIR", dir.getPath());
        // The list is comma-separated with a space after the comma. The second name does not exist
        // in the directory, yet the broker must still reach the running state.
        settings.setProperty("ERROR_MSG_FILES", "b.err, missing.err");
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The broker reports the files it read on System.out, so output goes to a buffer with
        // autoflush on while the broker starts.
        System.setOut(new PrintStream(log, true));
        try
        {
            start(settings);
        }
        finally
        {
            // Restored in finally so that a failing start does not leave standard output
            // redirected for later tests.
            System.setOut(out);
        }
        assertTrue(log.toString().contains("Read 3 error messages from b.err"));
        assertTrue(log.toString().contains("missing.err in the directory " + dir.getPath()));
        assertEquals(Broker.STATE_RUNNING, Broker.getBroker().getState());
    }
}
