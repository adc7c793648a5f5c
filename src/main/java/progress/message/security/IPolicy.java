package progress.message.security;

import java.security.Principal;

import progress.message.zclient.IQop;

/**
 * The IPolicy interface provides the necessary interface for an object 
 * to participate in a SecurityBean.  This interface is used to enable or
 * disable security separately for different policies. A policy must know 
 * what thing it is managing the security for, how to 
 * apply its policy when granting client requests, how to control
 * anonymous requests, its confidentiality policy, and what kinds of
 * permissions it manages.  This allows the generic security service 
 * to handle requests without knowing about the details and variety of 
 * resources that must be controlled.
 *
 */


public interface IPolicy extends Acl, IQop 
{

    /**
     * <pre>
     * Add a positive permission to this Acl.
     *
     * @param permission the Permission
     * @return boolean true on success false otherwise. 
     * @exception SecurityException
     *
     * Principal MUST BE NON NULL
     * 
     * </pre>
     */
    public boolean addPositivePermission(Principal p, Permission permission);
    

    /**
     * <pre>
     * Add a negative permission to this Acl.
     *
     * @param permission the Permission
     * @return boolean true on success false otherwise. 
     * @exception SecurityException
     *
     * Principal MUST BE NON NULL
     * 
     * </pre>
     */
    public boolean addNegativePermission(Principal p, Permission permission);



    /**
     * <pre>
     * Remove a positive permission from this Acl.
     *
     * @param permission the Permission
     * @return boolean true on success false otherwise. 
     * @exception SecurityException
     *
     * Principal MUST BE NON NULL
     * 
     * </pre>
     */

    public boolean removePositivePermission(Principal p, Permission permission);
    



    /**
     * <pre>
     * Remove a negative permission from this Acl.
     *
     * @param permission the Permission
     * @return boolean true on success false otherwise. 
     * @exception SecurityException
     *
     * Principal MUST BE NON NULL
     * 
     * </pre>
     */
    public boolean removeNegativePermission(Principal p, Permission permission);



    /**
     * <pre>
     * Removes all positive permissions associated with the passed Principal.
     *
     * @return boolean true on success false otherwise. 
     * @exception SecurityException
     * </pre>
     */
    public boolean removeAllPositivePermissions(Principal p);
}
