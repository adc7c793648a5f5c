package progress.message.broker;

/**
 * ELogOutOfSequence is thrown when a log event's sequence number
 * does not match the next expected sequence number in the log.
 */
public class ELogOutOfSequence extends EInvalidLogEvent
{
	private static final int ERROR_ID = 140;


	public ELogOutOfSequence()
	{
		super(ERROR_ID);
	}
    
	public ELogOutOfSequence(String reason)
	{
		super(ERROR_ID, reason);
	}

}

//end ELogOutOfSequence.java
