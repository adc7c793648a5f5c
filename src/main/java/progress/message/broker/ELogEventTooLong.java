/*
 * Exception built from a LogEvent whose toString text becomes the message under fixed ERROR_ID.
 */
package progress.message.broker;

import progress.message.client.EGeneralException;

public class ELogEventTooLong extends EGeneralException {

    private static final int ERROR_ID = 143;


    private ELogEventTooLong() {
		super(ERROR_ID);
	}

    private ELogEventTooLong (String reason) {
		super(ERROR_ID, reason);
	}

    public ELogEventTooLong(LogEvent evt) {
    // evt must be non-null, since toString is called on it.
    super(ERROR_ID,evt.toString());
    }

}

//end ELogEventTooLong.java
