/*
 * Transaction failure with fixed ERROR_ID; package callers must give a reason.
 */
package progress.message.broker;

public class ETxnAborted extends EBrokerTxnFailure {

    private static final int ERROR_ID = 199;


    private ETxnAborted() {
    	super(ERROR_ID);
    }
    
    ETxnAborted(String reason) {
    	super(ERROR_ID, reason);
    }
}
