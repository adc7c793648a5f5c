/*
 * Log-event exception with fixed ERROR_ID; catchable as EInvalidLogEvent, and constructible from
 * outside only without a reason.
 */
package progress.message.broker;

public class EProtectedBlockReached extends EInvalidLogEvent {

    private static final int ERROR_ID = 141;


    public EProtectedBlockReached() {
	super(ERROR_ID);
    }

    private EProtectedBlockReached(String reason) {
	super(ERROR_ID, reason);
    }

}

//end EProtectedBlockReached.java
