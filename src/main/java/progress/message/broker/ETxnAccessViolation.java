/*
 * Transaction failure with fixed ERROR_ID, catchable as EBrokerTxnFailure; package callers supply
 * a reason.
 */
package progress.message.broker;

public class ETxnAccessViolation extends EBrokerTxnFailure {

    private static final int ERROR_ID = 198;


    private ETxnAccessViolation() {
    	super(ERROR_ID);
    }
    
    ETxnAccessViolation(String reason) {
    	super(ERROR_ID, reason);
    }

}
