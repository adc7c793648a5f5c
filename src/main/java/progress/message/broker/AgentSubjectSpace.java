package progress.message.broker;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import progress.message.client.EInvalidSubjectSyntax;
import progress.message.zclient.Subject;

/**
 * The security objects of the broker's subjects: under each subject (a
 * pattern with the wildcards * and #) the access control entries and the
 * quality of protection set for it. A permission check gathers the entries
 * of the patterns that match the subject; its outcome is kept until
 * resetCache.
 */
public class AgentSubjectSpace
{
    private final HashMap<String, Vector<Object>> m_subjects = new HashMap<String, Vector<Object>>();
    // user + '\n' + subject -> {granted, denied}
    private final HashMap<String, int[]> m_cache = new HashMap<String, int[]>();

    /**
     * Puts o under subject, in place of an equal object there.
     *
     * @exception EInvalidSubjectSyntax if the subject is empty or has an empty level
     */
    public synchronized void put(String subject, Object o)
    {
        if (("." + subject + ".").contains(".."))
            throw new EInvalidSubjectSyntax(subject);
        Vector<Object> objects = m_subjects.get(subject);
        if (objects == null)
            m_subjects.put(subject, objects = new Vector<Object>());
        objects.removeElement(o);
        objects.addElement(o);
    }

    public synchronized void removeSubjectObject(String subject, Object o)
    {
        Vector<Object> objects = m_subjects.get(subject);
        if (objects != null && objects.removeElement(o) && objects.isEmpty())
            m_subjects.remove(subject);
    }

    public synchronized void resetCache()
    {
        m_cache.clear();
    }

    /**
     * Whether the user of the given name holds permission (IPermission
     * flags) on subject: an entry of the user or of a group of his on a
     * pattern matching subject grants each of them, and none denies one.
     */
    public synchronized boolean checkPermission(String user, String subject, int permission)
    {
        String key = user + '\n' + subject;
        int[] masks = m_cache.get(key);
        if (masks == null)
        {
            masks = new int[2];
            for (Map.Entry<String, Vector<Object>> e : m_subjects.entrySet())
            {
                if (!Subject.matches(e.getKey(), subject))
                    continue;
                for (Object o : e.getValue())
                {
                    if (o instanceof SubjectAclEntry && ((SubjectAclEntry) o).appliesTo(user))
                    {
                        masks[0] |= ((SubjectAclEntry) o).getPosPermissions();
                        masks[1] |= ((SubjectAclEntry) o).getNegPermissions();
                    }
                }
            }
            m_cache.put(key, masks);
        }
        return (masks[0] & permission) == permission && (masks[1] & permission) == 0;
    }
}
