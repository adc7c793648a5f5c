/*
 * Base of the transaction exceptions; subclasses pass their own error id through the id-taking
 * constructors, and ERROR_ID is used only by the private ones.
 */
package progress.message.broker;

import progress.message.client.EGeneralException;

class EBrokerTxnFailure extends EGeneralException {

    private static final int ERROR_ID = 194;
    

    private EBrokerTxnFailure() {
    	super(ERROR_ID);
    }
    
    private EBrokerTxnFailure(String reason) {
    	super(ERROR_ID, reason);
    }
    
    public EBrokerTxnFailure(int id) {
    	super(id);
	}

	protected EBrokerTxnFailure(int id, String reason) {
	    super(id, reason);
	}
}
