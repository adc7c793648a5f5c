package progress.message.broker;

/**
 * EUnknownLogEventType is thrown when a log event has an unknown
 * type. 
 */

public class EUnknownLogEventType extends EInvalidLogEvent {

    private static final int ERROR_ID = 142;


    public EUnknownLogEventType() {
	super(ERROR_ID);
    }

    public EUnknownLogEventType (String reason) {
	super(ERROR_ID, reason);
    }

}

//end EUnknownLogEventType.java
