package progress.message.security;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An ACL entry: the permissions granted to one principal, or denied to it
 * once setNegativePermissions was called.
 */
public class AclEntryImpl implements AclEntry
{
    private Principal m_principal;
    private boolean m_negative = false;
    private Vector<Permission> m_permissions = new Vector<Permission>();

    public AclEntryImpl(Principal principal)
    {
        m_principal = principal;
    }

    public boolean setPrincipal(Principal principal)
    {
        if (m_principal != null)
            return false;
        m_principal = principal;
        return true;
    }

    public Principal getPrincipal()
    {
        return m_principal;
    }

    public void setNegativePermissions()
    {
        m_negative = true;
    }

    public boolean isNegative()
    {
        return m_negative;
    }

    public boolean addPermission(Permission permission)
    {
        if (m_permissions.contains(permission))
            return false;
        m_permissions.addElement(permission);
        return true;
    }

    public boolean removePermission(Permission permission)
    {
        return m_permissions.removeElement(permission);
    }

    public boolean checkPermission(Permission permission)
    {
        return m_permissions.contains(permission);
    }

    public Enumeration<Permission> permissions()
    {
        return m_permissions.elements();
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer(m_negative ? "-(" : "(");
        sb.append(m_principal == null ? "null" : m_principal.getName()).append(",(");
        for (int i = 0; i < m_permissions.size(); i++)
            sb.append(i == 0 ? "" : ",").append(m_permissions.elementAt(i));
        return sb.append("))").toString();
    }

    public Object clone()
    {
        AclEntryImpl copy = new AclEntryImpl(m_principal);
        copy.m_negative = m_negative;
        copy.m_permissions = new Vector<Permission>(m_permissions);
        return copy;
    }
}
