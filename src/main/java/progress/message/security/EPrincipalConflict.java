package progress.message.security;

import progress.message.client.EGeneralException;

/**
 * This exception indicates a principal conflict was encountered
 *
 */

public final class EPrincipalConflict extends EGeneralException 
{
     public EPrincipalConflict(String s)
     {
 	// Fixed error code 2302; only the message varies.
 	super(2302, s);
    }
}
