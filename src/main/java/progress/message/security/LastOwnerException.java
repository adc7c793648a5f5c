/*
 * Checked exception that Owner.deleteOwner declares for removing the only remaining owner.
 */
package progress.message.security;

public class LastOwnerException extends Exception 
{
    private static final long serialVersionUID = 1L;
	
    public LastOwnerException() {}

    public LastOwnerException(String message) {
        super(message);
    }
}
