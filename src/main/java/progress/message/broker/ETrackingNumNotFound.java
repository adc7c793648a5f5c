package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * ETrackingNumNotFound is thrown when the tracking number
 * in a log event is not found.
 */

public class ETrackingNumNotFound extends EGeneralException {

    private static final int ERROR_ID = 145;


    ETrackingNumNotFound() {
	super(ERROR_ID);
    }

    ETrackingNumNotFound (String reason) {
	super(ERROR_ID, reason);
    }

}

//end ETrackingNumNotFound.java
