package progress.message.security;

import progress.message.client.EGeneralException;

/**
 * This exception indicates a principal already exists in the broker
 *
 */

public final class EPrincipalExists extends EGeneralException 
{
    public EPrincipalExists(String s)
    {
	// Fixed error code 2301; only the message varies.
	super(2301, s);
    }
}
