package progress.message.broker;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the broker's acceptors by name.
 */
public final class AcceptorHolder
{
    private static AcceptorHolder s_acceptorHolder = new AcceptorHolder();

    private Hashtable<String, Acceptor> m_acceptors = new Hashtable<String, Acceptor>();
    private String m_defaultRoutingURL = null;

    public static AcceptorHolder getAcceptorHolder()
    {
        return s_acceptorHolder;
    }

    /**
     * The acceptors of the given name, or null if there is none.
     */
    public Enumeration getAcceptors(String name)
    {
        Acceptor acc = m_acceptors.get(name);
        if (acc == null)
            return null;
        Vector<Acceptor> v = new Vector<Acceptor>();
        v.add(acc);
        return v.elements();
    }

    public String getDefaultRoutingURL()
    {
        return m_defaultRoutingURL;
    }
}
