/*
 * Starts a broker component from the Properties that start builds, then changes that one
 * Properties object and hands the whole of it back to the running context through update, checking
 * after each change that the broker follows: acceptor ports through AcceptorHolder, and the static
 * flags of Config. start must run before update, since it sets m_context; the @After method stops
 * the component after each test.
 */
package com.bradetec.mq.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import com.bradetec.mf.container.ComponentContext;
import com.bradetec.mf.container.Launcher;

import progress.message.broker.AcceptorHolder;
import progress.message.broker.Config;

/**
 * Changes of the broker's configuration while it runs: its acceptors, its
 * flow to disk and security parameters, and its message interception.
 */
public class ConfigChangeTest
{
    private BrokerComponent m_component = new BrokerComponent();
    private Properties m_settings = new Properties();
    private ComponentContext m_context;

    @After
    public void stop() throws Exception
    {
        m_component.stop();
    }

    private void start() throws Exception
    {
        // Only mqtt is listed at start, so the URL of extra sits unused until a later update lists
        // it; port 0 lets the system choose a free port, which port() then reads back.
        m_settings.setProperty("ACCEPTORS", "mqtt");
        m_settings.setProperty("mqtt.ACCEPTOR_URL", "mqtt://127.0.0.1:0");
        m_settings.setProperty("extra.ACCEPTOR_URL", "mqtt://127.0.0.1:0");
        m_context = Launcher.createContext(m_settings);
        m_component.init(m_context);
        m_component.start();
    }

    private void update(String key, String value)
    {
        if (value == null)
            m_settings.remove(key);
        else
            m_settings.setProperty(key, value);
        // The whole configuration goes in each time, so a removed key counts as absent, and the
        // broker returns to its default value, as the FLOW_TO_DISK_NOTIFY steps show.
        m_context.update(m_settings);
    }

    private static int port(String acceptor)
    {
        return AcceptorHolder.getAcceptorHolder().getAcceptor(acceptor).getServerSocket().getPort();
    }

    /** Port refuses connections, within a second: a closed listening socket goes once its accept returns. */
    private static void assertRefused(int port) throws InterruptedException
    {
        // 50 tries with a 20 ms pause between them give the port about a second to close.
        for (int i = 0; i < 50; i++)
        {
            // A connect that succeeds means the port still listens, so the loop waits and tries
            // again.
            try (Socket s = new Socket("127.0.0.1", port))
            {
                // a connect to a closed port may meet itself (TCP simultaneous open)
                if (s.getLocalPort() == port)
                    return;
            }
            catch (IOException expected)
            {
                // A refused connect is the outcome the helper waits for.
                return;
            }
            Thread.sleep(20);
        }
        fail("port " + port + " is open");
    }

    @Test
    public void acceptorsReopenOpenAndCloseAsTheirConfigurationChanges() throws Exception
    {
        start();
        int old = port("mqtt");
        int free;
        // Binding to port 0 and closing again finds a port that was free a moment ago, for the
        // acceptor to move to.
        try (ServerSocket s = new ServerSocket(0))
        {
            free = s.getLocalPort();
        }
        update("mqtt.ACCEPTOR_URL", "mqtt://127.0.0.1:" + free);
        assertEquals(free, port("mqtt"));
        new Socket("127.0.0.1", free).close();
        // Rebinding the acceptor to the new port must close the port it listened on before.
        assertRefused(old);
        // Listing extra opens an acceptor from the URL set in start, under a port the system
        // chose.
        update("ACCEPTORS", "mqtt, extra");
        int extra = port("extra");
        new Socket("127.0.0.1", extra).close();
        update("ACCEPTORS", "mqtt");
        // Dropping extra from the list removes its acceptor from the holder, as well as closing
        // its port.
        assertNull(AcceptorHolder.getAcceptorHolder().getAcceptor("extra"));
        assertRefused(extra);
        update("mqtt.ACCEPTOR_URL", "mqtt://127.0.0.1");
        assertRefused(free);
    }

    @Test
    public void parametersAndInterceptionSettingsFollowTheirConfiguration() throws Exception
    {
        // These go in before start, so they are part of the first configuration, not a change.
        m_settings.setProperty("LG", "lg");
        m_settings.setProperty("lg.CAPTURE.PAYLOAD_CAPTURE", "NONE");
        start();
        update("broker.PUBSUB_PARAMETERS.FLOW_TO_DISK", "true");
        assertTrue(Config.FLOW_TO_DISK);
        update("broker.PUBSUB_PARAMETERS.FLOW_TO_DISK_NOTIFY", "false");
        assertFalse(Config.FLOW_TO_DISK_NOTIFY);
        update("broker.PUBSUB_PARAMETERS.FLOW_TO_DISK_NOTIFY", null);
        assertTrue(Config.FLOW_TO_DISK_NOTIFY);
        update("broker.SECURITY_PARAMETERS.SET_JMSXUSERID", "true");
        // Security is never enabled in these settings, and the flag stays false even when asked
        // for.
        assertFalse("JMSXUserID without security", Config.SET_JMSXUSERID);
        update("broker.SECURITY_PARAMETERS.ENABLE_ACL_CHECK_AT_RESTORE", "true");
        assertTrue(Config.ENABLE_ACL_CHECK_AT_RESTORE);
        update("lg.CAPTURE.ACTIONAL_INTERCEPTOR", "true");
        assertTrue(Config.LG_ENABLE);
    }
}
