/*
 * Exception recording a client id: the long is both embedded in the message and kept for
 * getClientId.
 */
package progress.message.broker;

import progress.message.client.EGeneralException;

public class EClientNotRegistered extends EGeneralException {

	private static final int ERROR_ID = 157;
	private long m_id;

	private EClientNotRegistered(){
		super(ERROR_ID);
	}

	private EClientNotRegistered(String reason){
		super(ERROR_ID, reason);
	}

	EClientNotRegistered(long id){
		// For id 42 the message is "ClientId: 42".
		super(ERROR_ID, "ClientId: " + Long.toString(id));
		m_id = id;
	}

	long getClientId(){
		return m_id;
	}
}
