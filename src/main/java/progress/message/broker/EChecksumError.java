/*
 * Exception with fixed ERROR_ID; only the reason-taking constructor is reachable from outside the
 * class.
 */
package progress.message.broker;

import progress.message.client.EGeneralException;

class EChecksumError extends EGeneralException
{
	private static final int ERROR_ID = 160;

	private EChecksumError()
	{
		super(ERROR_ID);
	}

	EChecksumError(String reason)
	{
		super(ERROR_ID, reason);
	}

}
