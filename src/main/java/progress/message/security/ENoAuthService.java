package progress.message.security;

import progress.message.client.ESecuritySemanticsViolation;
import progress.message.zclient.SecurityConfig;

/**
 * This exception indicates that a user failed to authenticate
 * against a broker because the broker has no authentication service. 
 *
 */

public class ENoAuthService
    extends ESecuritySemanticsViolation
{
    public ENoAuthService()
    {
        // Defaults to error id 11 with the broker auth-init message.
        super(11,
              SecurityConfig.ERMSG_BROKER_AUTHINIT);
    }
    
    /**
     * Lets the caller choose both error id and message.
     */
    public ENoAuthService(int errId, String msg )
    {
        super(errId, msg);
    }
}
