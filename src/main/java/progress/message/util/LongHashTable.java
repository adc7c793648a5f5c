package progress.message.util;

import java.util.HashMap;

/**
 * A table of objects keyed by long values. It is not synchronized.
 */
public class LongHashTable
{
    private HashMap<Long, Object> m_table = new HashMap<Long, Object>();

    public Object get(long key)
    {
        return m_table.get(Long.valueOf(key));
    }

    /**
     * Stores value under key and returns the value it replaces, or null.
     */
    public Object put(long key, Object value)
    {
        return m_table.put(Long.valueOf(key), value);
    }

    public Object remove(long key)
    {
        return m_table.remove(Long.valueOf(key));
    }

    public boolean isEmpty()
    {
        return m_table.isEmpty();
    }

    public void clear()
    {
        m_table.clear();
    }
}
