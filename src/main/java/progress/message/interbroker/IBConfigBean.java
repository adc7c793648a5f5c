package progress.message.interbroker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;

import progress.message.broker.FTPairPeerInfoHolder;

/**
 * The configuration of the broker's collective: the broker's COLLECTIVE
 * names the element of the collective, whose MEMBERS lists its brokers,
 * each with the URL and, if it is a replicated pair, the BACKUP_URL of its
 * element. Each change of it becomes events (IBConfigEvent), with the time
 * the change began and the vector time of the configuration it makes, which
 * IBConfigBeanCache processes: at the start one BrokerAddedEvent per member.
 */
public final class IBConfigBean
{
    private final IBConfigBeanCache m_cache;
    private String m_collective = null;
    private LinkedHashMap<String, FTPairPeerInfoHolder> m_members = new LinkedHashMap<String, FTPairPeerInfoHolder>();
    private int m_vectorTime = 0;

    IBConfigBean(IBConfigBeanCache cache)
    {
        m_cache = cache;
    }

    /** Reads the configuration of context, and processes what changed since the last time. */
    synchronized void update(IComponentContext context)
    {
        String collective = (String) context.getConfiguration(false).getAttributes().getAttribute("COLLECTIVE");
        LinkedHashMap<String, FTPairPeerInfoHolder> members = new LinkedHashMap<String, FTPairPeerInfoHolder>();
        IElement element = collective == null ? null : context.getConfiguration(collective, false);
        String list = element == null ? null : (String) element.getAttributes().getAttribute("MEMBERS");
        String[] names = list == null || list.trim().length() == 0 ? new String[0] : list.trim().split("\\s*,\\s*");
        for (int i = 0; i < names.length; i++)
        {
            IElement member = context.getConfiguration(names[i], false);
            IAttributeSet attrs = member == null ? null : member.getAttributes();
            members.put(names[i], attrs == null ? new FTPairPeerInfoHolder(null, null)
                        : new FTPairPeerInfoHolder((String) attrs.getAttribute("URL"), (String) attrs.getAttribute("BACKUP_URL")));
        }
        long start = System.currentTimeMillis();
        ArrayList<IBConfigEvent> events = new ArrayList<IBConfigEvent>();
        if (m_collective != null && !m_collective.equals(collective))
        {
            events.add(new CollectiveDeletedEvent(this, start, ++m_vectorTime, m_collective));
            m_members.clear();
        }
        for (Iterator<String> it = m_members.keySet().iterator(); it.hasNext(); )
        {
            String name = it.next();
            if (!members.containsKey(name))
                events.add(new BrokerRemovedEvent(this, start, ++m_vectorTime, name, collective));
        }
        FTPairPeerInfoHolder[] infos = members.values().toArray(new FTPairPeerInfoHolder[0]);
        for (Map.Entry<String, FTPairPeerInfoHolder> e : members.entrySet())
        {
            if (!m_members.containsKey(e.getKey()))
                events.add(new BrokerAddedEvent(this, start, ++m_vectorTime, e.getKey(), e.getValue(), collective, names, infos));
            else if (!Objects.equals(m_members.get(e.getKey()), e.getValue()))
                events.add(new UpdateBrokerEvent(this, start, ++m_vectorTime, e.getKey(), e.getValue()));
        }
        m_collective = collective;
        m_members = members;
        for (int i = 0; i < events.size(); i++)
            events.get(i).callProcessMethod(m_cache);
    }
}
