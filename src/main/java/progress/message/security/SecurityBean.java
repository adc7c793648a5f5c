package progress.message.security;

import java.io.IOException;
import java.util.Vector;

import progress.message.broker.AgentSubjectSpace;
import progress.message.broker.RoutingUserAclEntry;
import progress.message.broker.SubjectAclEntry;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressPrincipal;
import progress.message.zclient.QOP;

/**
 * The broker's security service: its users and groups, the access control
 * entries and qualities of protection of its subjects and of its routing
 * nodes, and the permission check. Each change is an event applied to the SecurityCache, then to the
 * subject space. The broker makes it at each start from its configuration;
 * it is kept in memory.
 */
public class SecurityBean
{
    private final SecurityCache m_cache;
    private final AgentSubjectSpace m_subjectSpace = new AgentSubjectSpace();
    private final long m_starttime = System.currentTimeMillis();
    private int m_vtime = 0;

    public SecurityBean(SecurityCache cache)
    {
        m_cache = cache;
    }

    /**
     * Adds user; the bean keeps this object, so that a later change of its
     * password holds.
     *
     * @exception EPrincipalExists if a principal of its name exists
     */
    public synchronized void setUser(ProgressPasswordUser user) throws IOException
    {
        checkNew(user.getName());
        apply(new NewUserEvent(this, m_starttime, ++m_vtime, user, new SecurityEvent[0]));
    }

    /** Removes the user of the given name, with his entries, if there is one. */
    public synchronized void delUser(String name) throws IOException
    {
        ProgressPasswordUser user = getUser(name);
        if (user != null)
            apply(new DelPrincipalEvent(this, m_starttime, ++m_vtime, user, (Vector) user.getAclSubjects().clone()));
    }

    /** The user of the given name, or null. */
    public synchronized ProgressPasswordUser getUser(String name)
    {
        ProgressPrincipal p = m_cache.getPrincipal(name);
        return p instanceof ProgressPasswordUser ? (ProgressPasswordUser) p : null;
    }

    /**
     * @exception EPrincipalExists if a principal of its name exists
     */
    public synchronized void newGroup(String name)
    {
        checkNew(name);
        apply(new NewGroupEvent(this, m_starttime, ++m_vtime, new ProgressGroup(name)));
    }

    /**
     * Makes the user of the given name a member of the group; one that is
     * not a user here (as one that an authentication SPI knows) is a member
     * by name.
     *
     * @exception EPrincipalConflict if there is no such group
     */
    public synchronized void addGroupMember(String group, String user)
    {
        ProgressPrincipal g = m_cache.getPrincipal(group);
        if (!(g instanceof ProgressGroup))
            throw new EPrincipalConflict(group);
        ProgressPasswordUser u = getUser(user);
        apply(new AddGroupMemberEvent(this, m_starttime, ++m_vtime, (ProgressGroup) g, u != null ? u : new ProgressPasswordUser(user, "")));
    }

    /**
     * Sets the entry of a principal in the access control list of subject;
     * one that is not a principal here applies to the user of its name.
     *
     * @param pos the permissions granted, IPermission flags
     * @param neg the permissions denied
     */
    public synchronized void setAclEntry(String subject, String principal, int pos, int neg)
    {
        ProgressPrincipal p = m_cache.getPrincipal(principal);
        if (p == null)
            p = new ProgressGroup(principal);
        SubjectAclEntry entry = new SubjectAclEntry(p);
        entry.setPermissions(pos, neg);
        apply(new NewAclEntryEvent(this, m_starttime, ++m_vtime, subject, entry));
    }

    /**
     * Sets the entry of a principal in the access control list of the
     * routing node nodeName: whether the principal may route as that node;
     * one that is not a principal here applies to the user of its name.
     */
    public synchronized void setRoutingUserAclEntry(String nodeName, String principal, boolean permission)
    {
        ProgressPrincipal p = m_cache.getPrincipal(principal);
        RoutingUserAclEntry entry = new RoutingUserAclEntry(p != null ? p : new ProgressGroup(principal), nodeName);
        entry.setPermission(permission);
        apply(new NewRoutingUserAclEntryEvent(this, m_starttime, ++m_vtime, nodeName, entry));
    }

    /**
     * Sets the quality of protection of subject.
     */
    public synchronized void setQOP(String subject, QOP qop) throws IOException
    {
        m_cache.setQOP(subject, qop);
        m_subjectSpace.put(subject, qop);
        m_subjectSpace.resetCache();
    }

    /** Removes the quality of protection of subject, if it has one. */
    public synchronized void delQOP(String subject) throws IOException
    {
        QOP qop = m_cache.getQOP(subject);
        if (qop != null)
            apply(new DelQOPEvent(this, m_starttime, ++m_vtime, subject, qop));
    }

    /** The quality of protection of subject, or null. */
    public synchronized QOP getQOP(String subject)
    {
        return m_cache.getQOP(subject);
    }

    /**
     * Whether the user of the given name holds permission (IPermission
     * flags) on subject.
     */
    public boolean checkPermission(String user, String subject, int permission)
    {
        return m_subjectSpace.checkPermission(user, subject, permission);
    }

    private void checkNew(String name)
    {
        if (m_cache.getPrincipal(name) != null)
            throw new EPrincipalExists(name);
    }

    private void apply(SecurityEvent evt)
    {
        evt.callProcessMethod(m_cache);
        evt.updateSubjectSpace(m_subjectSpace);
    }
}
