/*
 * Exception with fixed ERROR_ID, built with or without an error message passed through to
 * EGeneralException.
 */
package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * General exception class signalling vclock too old
 */
public class EOldVirtualClockException extends EGeneralException
{
    private static final int ERROR_ID = 163;

    public EOldVirtualClockException() {
        super(ERROR_ID);
    }
    
    
    public EOldVirtualClockException(String errorMessage) {
        super(ERROR_ID, errorMessage);
    }

}
