package progress.message.security;

import progress.message.client.ESecuritySemanticsViolation;

/**
 * This exception indicates a permission problem was encountered -- for example,
 * an application tries to publish to a queue, but it doesn't have the proper
 * permission. </p>
 *
 */

public class EPermissionConflict
    extends ESecuritySemanticsViolation
{
    /**
     * The permission text becomes the exception message.
     */
    public EPermissionConflict(String permission)
    {
        super(permission);
    }
}
