package progress.message.broker;

/**
 * ECorruptLogEvent is thrown when a log event is found
 * to be corrupt.
 */

public class ECorruptLogEvent extends EInvalidLogEvent {

	private static final int ERROR_ID = 139;


    ECorruptLogEvent() {
		super(ERROR_ID);
	}
    
    private ECorruptLogEvent(String reason) {
		super(ERROR_ID, reason);
    }


}

//end ECorruptLogEvent.java
