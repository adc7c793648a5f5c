package progress.message.security;

import progress.message.client.ESecuritySemanticsViolation;
import progress.message.zclient.SecurityConfig;

/**
 * This exception indicates that an unknown permission was encountered
 *
 */

public class EUnknownPermission  extends ESecuritySemanticsViolation 
{
    /**
     * Uses the standard unknown-permission message from SecurityConfig.
     */
    public EUnknownPermission()
    {
	super(SecurityConfig.ERRMSG_UNKNOWN_PERMISSION);
    }
    
    /**
     * Replaces that message with the given text.
     */
    public EUnknownPermission(String s)
    {
	super(s);
    }    
}
