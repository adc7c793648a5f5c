/*
 * Connection-limit exception with fixed ERROR_ID, built only with a reason; catching
 * EConnectionLimitExceeded also catches it.
 */
package progress.message.broker;

import progress.message.client.EConnectionLimitExceeded;

public class EIPAddressLimitExceeded extends EConnectionLimitExceeded {

    private static final int ERROR_ID = 158;

    private EIPAddressLimitExceeded() {
	super(ERROR_ID);
    }

    EIPAddressLimitExceeded(String reason) {
	super(ERROR_ID, reason);
    }
}
