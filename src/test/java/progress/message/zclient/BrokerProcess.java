package progress.message.zclient;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import com.bradetec.mf.container.Launcher;

/**
 * A broker in a process of its own, as the container's Launcher starts it
 * on a settings file written in dir, and the lines it logged; killAll ends
 * every one started.
 */
public final class BrokerProcess
{
    private static final List<Process> s_processes = Collections.synchronizedList(new ArrayList<Process>());
    private static final HashSet<Integer> s_ports = new HashSet<Integer>();

    public final Process m_process;
    public final List<String> m_lines = Collections.synchronizedList(new ArrayList<String>());

    public BrokerProcess(File dir, String name, Properties settings) throws IOException
    {
        File file = new File(dir, name + ".properties");
        try (OutputStream out = new FileOutputStream(file))
        {
            settings.store(out, null);
        }
        m_process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                                       Launcher.class.getName(), file.getPath()).redirectErrorStream(true).start();
        s_processes.add(m_process);
        final BufferedReader out = new BufferedReader(new InputStreamReader(m_process.getInputStream()));
        Thread drain = new Thread(() -> {
            try
            {
                for (String line; (line = out.readLine()) != null; )
                    m_lines.add(line);
            }
            catch (IOException e)
            {
                // the process ended
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    /** Waits until the broker logged each of the states, in their order, from line from on; returns the line after the last. */
    public int await(int from, String... states) throws InterruptedException
    {
        return find(from, true, states);
    }

    /** Waits until the broker logged a line holding text, from line from on; returns the line after it. */
    public int awaitLine(int from, String text) throws InterruptedException
    {
        return find(from, false, text);
    }

    private int find(int from, boolean states, String... texts) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 20000;
        int i = 0;
        while (i < texts.length)
        {
            synchronized (m_lines)
            {
                for (; from < m_lines.size() && i < texts.length; from++)
                {
                    String line = m_lines.get(from);
                    if (states ? line.endsWith("state: " + texts[i]) : line.contains(texts[i]))
                        i++;
                }
            }
            if (i < texts.length && System.currentTimeMillis() > end)
                fail("not logged: " + texts[i] + " in " + m_lines);
            Thread.sleep(50);
        }
        return from;
    }

    public void kill() throws InterruptedException
    {
        m_process.destroyForcibly().waitFor();
    }

    public static void killAll() throws InterruptedException
    {
        synchronized (s_processes)
        {
            for (Process p : s_processes)
                p.destroyForcibly().waitFor();
        }
    }

    /** A port free now, and not handed out before: the system may give a free port twice. */
    public static synchronized int freePort() throws IOException
    {
        while (true)
        {
            try (ServerSocket s = new ServerSocket(0))
            {
                if (s_ports.add(s.getLocalPort()))
                    return s.getLocalPort();
            }
        }
    }
}
