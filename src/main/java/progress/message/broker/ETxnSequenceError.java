/*
 * Transaction failure with fixed ERROR_ID; package callers construct it with a reason.
 */
package progress.message.broker;

public class ETxnSequenceError extends EBrokerTxnFailure {

    private static final int ERROR_ID = 196;


    private ETxnSequenceError() {
    	super(ERROR_ID);
    }
    
    ETxnSequenceError(String reason) {
    	super(ERROR_ID, reason);
    }

}
