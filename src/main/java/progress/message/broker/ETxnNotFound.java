/*
 * Transaction failure naming a transaction id, kept for getTransactionID and shown in the message.
 */
package progress.message.broker;

public class ETxnNotFound extends EBrokerTxnFailure {

    private static final int ERROR_ID = 197;

    private int m_transactionID;
    
    private ETxnNotFound() {
    	super(ERROR_ID);
    }
    
    private ETxnNotFound(String reason) {
    	super(ERROR_ID, reason);
    }
    
    ETxnNotFound(int tid) {
    	// Id 7 gives "Transaction id: 7".
    	super(ERROR_ID, "Transaction id: " + tid);
    	m_transactionID = tid;
    }

    int getTransactionID() {
    	return(m_transactionID);
    }
}
