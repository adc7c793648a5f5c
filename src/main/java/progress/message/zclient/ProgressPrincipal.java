package progress.message.zclient;

import java.security.Principal;
import java.util.Vector;

/**
 * A principal of the broker's security: a user or a group, known by its
 * name. It keeps the subjects whose access control lists have an entry for
 * it.
 */
public abstract class ProgressPrincipal implements Principal
{
    private String m_name;
    private Vector m_aclSubjects = new Vector();

    protected ProgressPrincipal(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    /** The subjects whose access control lists have an entry for this principal. */
    public Vector getAclSubjects()
    {
        return m_aclSubjects;
    }

    public boolean equals(Object o)
    {
        return o instanceof ProgressPrincipal && ((ProgressPrincipal) o).m_name.equals(m_name);
    }

    public int hashCode()
    {
        return m_name.hashCode();
    }
}
