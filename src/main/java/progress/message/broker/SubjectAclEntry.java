package progress.message.broker;

import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressPrincipal;

/**
 * The entry of one principal in the access control list of a subject: the
 * permissions (IPermission flags) it grants the principal, and those it
 * denies. Entries are equal when their principals are.
 */
public class SubjectAclEntry
{
    private ProgressPrincipal m_principal;
    private int m_pos = 0;
    private int m_neg = 0;

    public SubjectAclEntry(ProgressPrincipal principal)
    {
        m_principal = principal;
    }

    public ProgressPrincipal getPrincipal()
    {
        return m_principal;
    }

    public int getPosPermissions()
    {
        return m_pos;
    }

    public int getNegPermissions()
    {
        return m_neg;
    }

    public void setPermissions(int pos, int neg)
    {
        m_pos = pos;
        m_neg = neg;
    }

    /** Whether it grants and denies nothing. */
    public boolean isEmpty()
    {
        return m_pos == 0 && m_neg == 0;
    }

    /** A copy of this entry for another principal. */
    public SubjectAclEntry copyForPrincipal(ProgressPasswordUser user)
    {
        SubjectAclEntry copy = new SubjectAclEntry(user);
        copy.setPermissions(m_pos, m_neg);
        return copy;
    }

    /**
     * Whether the entry is one of the user of the given name, or of a group
     * of which the user is a member.
     */
    boolean appliesTo(String user)
    {
        return m_principal.getName().equals(user)
               || m_principal instanceof ProgressGroup && ((ProgressGroup) m_principal).isMember(user);
    }

    public boolean equals(Object o)
    {
        return o instanceof SubjectAclEntry && ((SubjectAclEntry) o).m_principal.equals(m_principal);
    }

    public int hashCode()
    {
        return m_principal.hashCode();
    }
}
