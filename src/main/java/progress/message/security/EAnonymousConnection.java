package progress.message.security;

import progress.message.client.ESecurityPolicyViolation;
import progress.message.zclient.SecurityConfig;

/**
 * This exception indicates that the client cannot connect to a broker.
 * This is due to the fact that the client is anonymous and the broker 
 * policy is not current set to allow anonymous connections. 
 *
 */

public class EAnonymousConnection
    extends ESecurityPolicyViolation
{
    public EAnonymousConnection()
    {
        // Fixed error id 9 with the anonymous-connection message; no constructor takes another
        // message.
        super(9,
              SecurityConfig.ERRMSG_ANONYMOUS_CONNECTION);
    }
}
