package progress.message.security;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An access control list with owners. Only an owner may change the list or
 * its owners, and the last owner cannot be removed. A principal holds the
 * permissions of its positive entry that its negative entry does not deny.
 */
public class AclImpl implements Acl
{
    private String m_name;
    private Vector<Principal> m_owners = new Vector<Principal>();
    private Vector<AclEntry> m_entries = new Vector<AclEntry>();

    public AclImpl(Principal owner, String name)
    {
        m_owners.addElement(owner);
        m_name = name;
    }

    public synchronized void setName(Principal caller, String name)
    {
        checkOwner(caller);
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public synchronized boolean addOwner(Principal caller, Principal owner)
    {
        checkOwner(caller);
        if (m_owners.contains(owner))
            return false;
        m_owners.addElement(owner);
        return true;
    }

    public synchronized boolean deleteOwner(Principal caller, Principal owner)
        throws LastOwnerException
    {
        checkOwner(caller);
        if (!m_owners.contains(owner))
            return false;
        if (m_owners.size() == 1)
            throw new LastOwnerException(owner.getName());
        m_owners.removeElement(owner);
        return true;
    }

    public synchronized boolean isOwner(Principal p)
    {
        return m_owners.contains(p);
    }

    /**
     * Adds entry, unless the list already has an entry of the same sign for
     * its principal.
     */
    public synchronized boolean addEntry(Principal caller, AclEntry entry)
    {
        checkOwner(caller);
        if (findEntry(entry.getPrincipal(), entry.isNegative()) != null)
            return false;
        m_entries.addElement(entry);
        return true;
    }

    public synchronized boolean removeEntry(Principal caller, AclEntry entry)
    {
        checkOwner(caller);
        return m_entries.removeElement(entry);
    }

    public synchronized Enumeration<Permission> getPermissions(Principal p)
    {
        Vector<Permission> granted = new Vector<Permission>();
        AclEntry pos = findEntry(p, false);
        if (pos != null)
        {
            AclEntry neg = findEntry(p, true);
            for (Enumeration<Permission> e = pos.permissions(); e.hasMoreElements(); )
            {
                Permission perm = e.nextElement();
                if (neg == null || !neg.checkPermission(perm))
                    granted.addElement(perm);
            }
        }
        return granted.elements();
    }

    public synchronized Enumeration<AclEntry> entries()
    {
        return new Vector<AclEntry>(m_entries).elements();
    }

    public boolean checkPermission(Principal p, Permission perm)
    {
        for (Enumeration<Permission> e = getPermissions(p); e.hasMoreElements(); )
        {
            if (e.nextElement().equals(perm))
                return true;
        }
        return false;
    }

    public synchronized String toString()
    {
        StringBuffer sb = new StringBuffer(String.valueOf(m_name));
        for (int i = 0; i < m_entries.size(); i++)
            sb.append(i == 0 ? ": " : ", ").append(m_entries.elementAt(i));
        return sb.toString();
    }

    private AclEntry findEntry(Principal p, boolean negative)
    {
        for (int i = 0; i < m_entries.size(); i++)
        {
            AclEntry entry = m_entries.elementAt(i);
            if (entry.isNegative() == negative && entry.getPrincipal().equals(p))
                return entry;
        }
        return null;
    }

    private void checkOwner(Principal caller)
    {
        if (!m_owners.contains(caller))
            throw new SecurityException(caller.getName() + " is not an owner of " + m_name);
    }
}
