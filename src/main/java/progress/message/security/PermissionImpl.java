package progress.message.security;

/**
 * One of the permissions of IPermission: publish, subscribe, guaranteed or
 * browse.
 */
public final class PermissionImpl implements Permission, IPermission
{
    private short m_permission;

    /**
     * @param permission one of the IPermission flags
     */
    public PermissionImpl(short permission)
    {
        m_permission = permission;
    }

    public boolean isPublishPermission()
    {
        return m_permission == PublishPermission;
    }

    public boolean isSubscribePermission()
    {
        return m_permission == SubscribePermission;
    }

    public boolean isGuaranteedPermission()
    {
        return m_permission == GuaranteedPermission;
    }

    public boolean equals(Object another)
    {
        return another instanceof PermissionImpl && ((PermissionImpl) another).m_permission == m_permission;
    }

    public int hashCode()
    {
        return m_permission;
    }

    public String toString()
    {
        switch (m_permission)
        {
            case PublishPermission:
                return "Publish";
            case SubscribePermission:
                return "Subscribe";
            case GuaranteedPermission:
                return "Guaranteed";
            case BrowsePermission:
                return "Browse";
            default:
                return "Unknown";
        }
    }
}
