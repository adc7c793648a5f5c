package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * The startup failure exception is generated when one of the startup phases
 * fails.
 */

public class EStartupFailure extends EGeneralException {

    private static final int ERROR_ID = 146;
    private EStartupFailure () {
	super(ERROR_ID);
    }

    public EStartupFailure (String reason ) {
	super(ERROR_ID, reason);
    }
    public EStartupFailure (String reason,  Throwable cause) {
	super(ERROR_ID, reason, cause);
    }

}
