package progress.message.broker;

import progress.message.zclient.ProgressPrincipal;

/**
 * The entry of one principal in the access control list of a routing node:
 * whether the principal may route to the node.
 */
public class RoutingUserAclEntry
{
    private ProgressPrincipal m_principal;
    private String m_nodeName;
    private boolean m_permission = false;

    public RoutingUserAclEntry(ProgressPrincipal principal, String nodeName)
    {
        m_principal = principal;
        m_nodeName = nodeName;
    }

    public ProgressPrincipal getPrincipal()
    {
        return m_principal;
    }

    public boolean getPermission()
    {
        return m_permission;
    }

    public void setPermission(boolean permission)
    {
        m_permission = permission;
    }
}
