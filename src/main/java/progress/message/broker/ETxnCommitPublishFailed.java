/*
 * Transaction failure that folds a publish error and its envelope into one message.
 */
package progress.message.broker;

import progress.message.zclient.Envelope;

class ETxnCommitPublishFailed extends EBrokerTxnFailure {

    private static final int ERROR_ID = 195;

    private ETxnCommitPublishFailed() {
    	super(ERROR_ID);
    }
    
    private ETxnCommitPublishFailed(String reason) {
    	super(ERROR_ID, reason);
    }

    ETxnCommitPublishFailed(Envelope env, Throwable e) {
    	// The message reads "<cause>: <envelope>"; a null envelope leaves just the cause and the
    	// colon.
    	super(ERROR_ID, e + ": " + (env == null ? "" : env.toString()));
    }
}
