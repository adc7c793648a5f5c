package progress.message.security;

import java.security.Principal;
import java.util.Enumeration;

/**
 * The interface to an Access Control List (ACL). 
 *
 */

public interface Acl extends Owner
{

    /**
     * Sets the name of this ACL Entry to be the passed argument.
     */
    public void setName(Principal caller, String name)
         throws SecurityException;

    /**
     * Returns the name of this ACL Entry.
     */
    public String getName();

    /**
     * Adds an entry to the ACL.
     *
     * @return true on success, false if entry is already present.
     */
    public boolean addEntry(Principal caller, AclEntry entry)
         throws SecurityException;

    /**
     * Removes a group entry from the Acl.
     *
     * @return true on success, false if the group does not have an entry
     */
    public boolean removeEntry(Principal caller, AclEntry entry)
         throws SecurityException;

    /**
     * Returns an enumeration of the set of permissions for the specified 
     * principal.
     *
     * @param p the principal whose permissions are returned
     */
    public Enumeration<Permission> getPermissions(Principal p);

    /**
     * Returns an enumeration of the ACL entries in this ACL.
     */
    public Enumeration<AclEntry> entries();

    /**
     * Checks whether or not the specified Principal has the specified permission.
     * If it does, true is returned, otherwise false is returned.
     *
     * <P> More specifically, this method checks whether the Principal
     * is granted or denied the specific Permission. 
     *
     * @param p the principal to get permissions for
     * @param perm the permission to be requested
     */
    public boolean checkPermission(Principal p, Permission perm);

    /**
     * Returns a string description of this ACL.
     */
    public String toString();
}
