package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import progress.message.broker.Config;
import progress.message.broker.FTPairPeerInfoHolder;
import progress.message.resources.prMessageFormat;

/**
 * The neighbors of the broker, the other members of its collective, by
 * name; the events of the collective change them.
 */
final class Neighbors
{
    private final LinkedHashMap<String, Neighbor> m_neighbors = new LinkedHashMap<String, Neighbor>();
    private String m_collective = null;

    /** This broker joins the collective, with its members. */
    void processAddGroup(AddGroupEvent evt)
    {
        synchronized (this)
        {
            m_collective = evt.getCollective();
        }
        Config.ENABLE_INTERBROKER = true;
        BrokerComponent.logMessage(prMessageFormat.format(prAccessor.getString("JOINED"), new Object[] {Config.BROKER_NAME, m_collective}), 3);
        String[] members = evt.getCollectiveMembers();
        FTPairPeerInfoHolder[] infos = evt.getMemberInfos();
        for (int i = 0; i < members.length; i++)
        {
            if (!members[i].equals(Config.BROKER_NAME))
                add(members[i], infos[i]);
        }
    }

    /** Another member joins the collective this broker is a member of. */
    void processAddNeighbor(AddNeighborEvent evt)
    {
        if (getCollective() != null)
            add(evt.getBroker(), evt.getInfo());
    }

    /** A neighbor moved: the connection to it goes to where it is now. */
    void processBrokerHostChange(BrokerHostChangeEvent evt)
    {
        Neighbor n = get(evt.getBroker());
        if (n == null)
            return;
        n.setInfo(evt.getPeerInfo());
        if (n.connects())
            n.reconnect();
    }

    /** The neighbor broker left the collective, or, for null, all of them, as this broker left it. */
    void processRemove(String broker)
    {
        ArrayList<Neighbor> gone = new ArrayList<Neighbor>();
        synchronized (this)
        {
            for (Iterator<Neighbor> it = m_neighbors.values().iterator(); it.hasNext(); )
            {
                Neighbor n = it.next();
                if (broker == null || broker.equals(n.getName()))
                {
                    it.remove();
                    gone.add(n);
                }
            }
            if (broker == null)
                m_collective = null;
        }
        if (broker == null)
            Config.ENABLE_INTERBROKER = false;
        for (int i = 0; i < gone.size(); i++)
            gone.get(i).close();
    }

    private void add(String name, FTPairPeerInfoHolder info)
    {
        Neighbor n;
        synchronized (this)
        {
            if (m_neighbors.containsKey(name))
                return;
            n = new Neighbor(name, info);
            m_neighbors.put(name, n);
        }
        if (n.connects())
            n.scheduleConnect();
    }

    synchronized String getCollective()
    {
        return m_collective;
    }

    synchronized Neighbor get(String name)
    {
        return m_neighbors.get(name);
    }

    /** The neighbor of the client id, or null. */
    synchronized Neighbor get(long id)
    {
        for (Neighbor n : m_neighbors.values())
        {
            if (n.getID() == id)
                return n;
        }
        return null;
    }

    /** The neighbor whose convert has token, or null. */
    synchronized Neighbor getByToken(long token)
    {
        for (Neighbor n : m_neighbors.values())
        {
            if (token != 0 && n.getToken() == token)
                return n;
        }
        return null;
    }

    synchronized Neighbor[] getConnected()
    {
        ArrayList<Neighbor> connected = new ArrayList<Neighbor>();
        for (Neighbor n : m_neighbors.values())
        {
            if (n.isConnected())
                connected.add(n);
        }
        return connected.toArray(new Neighbor[0]);
    }
}
