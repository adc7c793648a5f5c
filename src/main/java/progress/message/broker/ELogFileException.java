/*
 * Exception with fixed ERROR_ID; callers outside the class must supply a reason string.
 */
package progress.message.broker;

import progress.message.client.EGeneralException;

public class ELogFileException extends EGeneralException {

	private static final int ERROR_ID =  1407;

	private ELogFileException () {
		super(ERROR_ID);
	}

	public ELogFileException (String reason) {
		super(ERROR_ID, reason);
	}
    
}
