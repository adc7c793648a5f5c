package progress.message.util;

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
}
