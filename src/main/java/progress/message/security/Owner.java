package progress.message.security;

import java.security.Principal;

/**
 * An Owner interface lets a Principal administer other Principals as defined
 * by the Acl or Policy.
 *
 */

public interface Owner {
    

    /**
     * Adds an owner to the list of owners of this Acl.
     *
     * @param caller the caller principal; must already be an owner
     * @param owner the owner to add to the owners list
     * @exception SecurityException if the caller does not have
     * permission to add an owner
     */
    public boolean addOwner(Principal caller, Principal owner) 
	throws SecurityException;


    /**
     * Deletes an owner from the specified ACL's owners list.
     *
     * @param caller the caller principal; must already be an owner
     * @param owner the owner to delete from the owners list
     * @exception SecurityException if the caller does not have
     * permission to remove an owner
     * @exception LastOwnerException if there is only one owner left
     */
    public boolean deleteOwner(Principal caller, Principal owner) 
	throws SecurityException, LastOwnerException;

    
    /**
     * Checks if the passed in principal is an owner of
     * the resource.
     *
     * @param p the principal in question.
     *
     * @return true if <i>principal</i> is an owner, 
     * false otherwise.
     */
    public boolean isOwner(Principal p);

}
