package progress.message.zclient;

import java.util.Vector;

/**
 * A group of users: an access control entry of the group applies to each of
 * its members.
 */
public class ProgressGroup extends ProgressPrincipal
{
    private Vector<ProgressPrincipal> m_members = new Vector<ProgressPrincipal>();

    public ProgressGroup(String name)
    {
        super(name);
    }

    public void addMember(ProgressPrincipal member)
    {
        if (!m_members.contains(member))
            m_members.addElement(member);
    }

    public void removeMember(ProgressPrincipal member)
    {
        m_members.removeElement(member);
    }

    /** Whether the principal of the given name is a member. */
    public boolean isMember(String name)
    {
        for (int i = 0; i < m_members.size(); i++)
        {
            if (m_members.elementAt(i).getName().equals(name))
                return true;
        }
        return false;
    }
}
