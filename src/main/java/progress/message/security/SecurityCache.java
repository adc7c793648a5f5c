package progress.message.security;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import progress.message.broker.RoutingUserAclEntry;
import progress.message.broker.SubjectAclEntry;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPrincipal;
import progress.message.zclient.QOP;

/**
 * The broker's security as the SecurityBean's events leave it: the
 * principals by name, the access control entries of each subject, the
 * quality of protection of each subject and the access control entries of
 * each routing node.
 */
public class SecurityCache
{
    private final HashMap<String, ProgressPrincipal> m_principals = new HashMap<String, ProgressPrincipal>();
    private final HashMap<String, Vector> m_aclEntries = new HashMap<String, Vector>();
    private final HashMap<String, QOP> m_qops = new HashMap<String, QOP>();
    private final HashMap<String, Vector> m_routingUserAcls = new HashMap<String, Vector>();

    /** The principal of the given name, or null. */
    public synchronized ProgressPrincipal getPrincipal(String name)
    {
        return m_principals.get(name);
    }

    /** The access control entries of subject. */
    public synchronized Vector getAclEntries(String subject)
    {
        return entries(m_aclEntries, subject);
    }

    /** The access control entries of the routing node nodeName. */
    public synchronized Vector getRoutingUserACLs(String nodeName)
    {
        return entries(m_routingUserAcls, nodeName);
    }

    /** The quality of protection of subject, or null. */
    public synchronized QOP getQOP(String subject)
    {
        return m_qops.get(subject);
    }

    synchronized void setQOP(String subject, QOP qop)
    {
        m_qops.put(subject, qop);
    }

    synchronized void processNewUserEvent(NewUserEvent evt)
    {
        m_principals.put(evt.m_user.getName(), evt.m_user);
        SecurityEvent[] subevts = evt.getSubevents();
        for (int i = 0; i < subevts.length; i++)
            subevts[i].callProcessMethod(this);
    }

    synchronized void processNewGroupEvent(NewGroupEvent evt)
    {
        m_principals.put(evt.m_group.getName(), evt.m_group);
    }

    synchronized void processAddGroupMemberEvent(AddGroupMemberEvent evt)
    {
        evt.m_group.addMember(evt.m_user);
    }

    /**
     * Drops the principal, its entries and its memberships.
     */
    synchronized void processDelPrincipalEvent(DelPrincipalEvent evt)
    {
        ProgressPrincipal p = evt.getPrincipal();
        m_principals.remove(p.getName());
        Vector subjects = evt.getDeletedAclSubjects();
        for (int i = 0; i < subjects.size(); i++)
            entries(m_aclEntries, (String) subjects.elementAt(i)).removeElement(new SubjectAclEntry(p));
        p.getAclSubjects().removeAllElements();
        for (Iterator<ProgressPrincipal> it = m_principals.values().iterator(); it.hasNext(); )
        {
            ProgressPrincipal group = it.next();
            if (group instanceof ProgressGroup)
                ((ProgressGroup) group).removeMember(p);
        }
    }

    synchronized void processNewAclEntryEvent(NewAclEntryEvent evt)
    {
        Vector acls = entries(m_aclEntries, evt.m_subject);
        acls.removeElement(evt.m_aclEntry);
        acls.addElement(evt.m_aclEntry);
        Vector subjects = evt.m_aclEntry.getPrincipal().getAclSubjects();
        if (!subjects.contains(evt.m_subject))
            subjects.addElement(evt.m_subject);
    }

    /**
     * Drops the entry, or replaces it with what is left of it.
     */
    synchronized void processDelAclEntryEvent(DelAclEntryEvent evt)
    {
        Vector acls = entries(m_aclEntries, evt.m_subject);
        acls.removeElement(evt.m_aclEntry);
        if (evt.getDelEntry() != null && !evt.m_aclEntry.isEmpty())
            acls.addElement(evt.m_aclEntry);
        else
            evt.m_aclEntry.getPrincipal().getAclSubjects().removeElement(evt.m_subject);
    }

    synchronized void processDelQOPEvent(DelQOPEvent evt)
    {
        m_qops.remove(evt.m_subject);
    }

    synchronized void processNewRoutingUserAclEntryEvent(NewRoutingUserAclEntryEvent evt)
    {
        removeRoutingUserAcl(evt.m_subject, evt.getAcl());
        entries(m_routingUserAcls, evt.m_subject).addElement(evt.getAcl());
    }

    synchronized void processDelRoutingUserAclEntryEvent(DelRoutingUserAclEntryEvent evt)
    {
        removeRoutingUserAcl(evt.m_subject, evt.getAcl());
    }

    private void removeRoutingUserAcl(String nodeName, RoutingUserAclEntry acl)
    {
        Vector acls = entries(m_routingUserAcls, nodeName);
        for (int i = acls.size() - 1; i >= 0; i--)
        {
            if (((RoutingUserAclEntry) acls.elementAt(i)).getPrincipal().equals(acl.getPrincipal()))
                acls.removeElementAt(i);
        }
    }

    private static Vector entries(HashMap<String, Vector> map, String key)
    {
        Vector v = map.get(key);
        if (v == null)
            map.put(key, v = new Vector());
        return v;
    }

    /**
     * Refreshes the principals of users of an external authentication
     * domain; such a user is known here only once it authenticates, so there
     * is nothing to refresh.
     */
    public void updateExternalUsers(String[] users)
    {
    }
}
