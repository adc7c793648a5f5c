package progress.message.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
    private BrokerComponent m_component = new BrokerComponent();

    @After
    public void stop() throws Exception
    {
        m_component.stop();
    }

    private void start() throws Exception
    {
        Properties settings = new Properties();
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
        BrokerStateManager.getBrokerStateManager().registerListener(listener);
        start();
        List<Integer> startup = Arrays.asList(0, BrokerStatus.STARTUP, BrokerStatus.RECOVERY,
                                              BrokerStatus.RECOVERY_COMPLETE, BrokerStatus.STANDALONE);
        assertEquals(startup.subList(1, 5), changing);
        assertEquals(startup, changed);
    }
}
