package progress.message.security;

import java.security.Principal;
import java.util.Enumeration;

/**
 * This is the interface for ACL entries (ACEs).  Each ACE has a 
 * "principal" (stored as a Principal instance) 
 * field, which identifies
 * the entity to which permissions are granted or denied.
 *
 */

public interface AclEntry extends Cloneable
{

    /**
     *  Sets the principal for this entry.  
     *  If this entry has already been initialized with a principal
     *  nothing happens and 'false' is returned.
     */
    public boolean setPrincipal(Principal principal);

    /**
     * Returns the Principal for this entry.  Returns null if no Principal has
     * been associated with this entry.
     */
    public Principal getPrincipal();

    /**
     * Marks the permissions in the ACL Entry as negative.
     */
    public void setNegativePermissions();

    /**
     * Returns true if the permissions in the AclEntry are negative
     */
    public boolean isNegative();

    /**
     * Adds the specified permission to this ACL Entry.
     *
     * @param permission the permission to be associated with
     * the <i>principal</i> for this entry
     *
     * @return true if permission was not previously set for this
     *         entry, false if it was.
     */
    public boolean addPermission(Permission permission);

    /**
     * Removes the specified permission from this ACL Entry.
     *
     * @param permission the permission to be removed
     * from this entry, 
     *
     * @return true if the permission was previously set for this
     *         entry, false if it was not.
     */
    public boolean removePermission(Permission permission);

    /**
     * Checks to see if the specified permission is part of this ACL Entry.
     *
     * @param permission the permission to be checked for
     *
     * @return true if the permission is part of this ACL Entry,
     * false otherwise.
     */
    public boolean checkPermission(Permission permission);

    /**
     * Returns an enumeration of the permissions in this ACL Entry.
     *
     * @return an enumeration of the permissions in this ACL Entry.
     */
    public Enumeration<Permission> permissions();

    /**
     * Returns a string representation describing this ACL Entry.
     *
     * @return (PRINCIPAL,(<i>permission</i>,...)) 
     */
    public String toString();

    /**
     * Creates and returns a copy of this object.
     */
    public Object clone();
}
