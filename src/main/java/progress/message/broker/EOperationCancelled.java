/*
 * Exception with fixed ERROR_ID; public constructors take no message or an error message for
 * EGeneralException.
 */
package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * Exception thrown when an operation is cancelled.
 */
public class EOperationCancelled extends EGeneralException
{
    private static final int ERROR_ID = 164;

    public EOperationCancelled() {
        super(ERROR_ID);
    }
    
    
    public EOperationCancelled(String errorMessage) {
        super(ERROR_ID, errorMessage);
    }

}
