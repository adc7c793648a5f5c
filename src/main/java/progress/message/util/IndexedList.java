package progress.message.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

/**
 * A list of objects, in the order they were appended, each under a key of
 * its own.
 */
public class IndexedList
{
    private final LinkedHashMap<Long, Object> m_list = new LinkedHashMap<Long, Object>();

    /**
     * Appends obj under key.
     *
     * @exception EDuplicateKey if the list holds key already
     */
    public synchronized void append(long key, Object obj) throws EDuplicateKey
    {
        if (m_list.containsKey(key))
            throw new EDuplicateKey(String.valueOf(key));
        m_list.put(key, obj);
    }

    /** Appends obj under key, unless the list holds key already. */
    public synchronized void appendNoDup(long key, Object obj)
    {
        m_list.putIfAbsent(key, obj);
    }

    /** The object under key, or null. */
    public synchronized Object get(long key)
    {
        return m_list.get(key);
    }

    /** Removes the object under key, if any. */
    public synchronized void remove(long key)
    {
        m_list.remove(key);
    }

    public synchronized void clearList()
    {
        m_list.clear();
    }

    /** Its objects, in order. */
    public synchronized Enumeration elements()
    {
        return Collections.enumeration(new ArrayList<Object>(m_list.values()));
    }
}
