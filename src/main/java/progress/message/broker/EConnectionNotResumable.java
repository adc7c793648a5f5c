/*
 * Connect-failure subtype with fixed ERROR_ID; reason and cause pass to EConnectFailure, so
 * handlers of connect failures also catch it.
 */
package progress.message.broker;

import progress.message.client.EConnectFailure;

public class EConnectionNotResumable extends EConnectFailure {

	private static final int ERROR_ID = 3001;

	public EConnectionNotResumable() {
		super(ERROR_ID);
	}
	
	public EConnectionNotResumable(String reason){
		super(ERROR_ID, reason);
	}
	
	public EConnectionNotResumable(String msg, Throwable cause) {
		super(ERROR_ID, msg, cause);
	}
}
