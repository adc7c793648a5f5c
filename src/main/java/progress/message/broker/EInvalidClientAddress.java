/*
 * Exception with fixed ERROR_ID; only its no-argument constructor is reachable, so it carries no
 * reason.
 */
package progress.message.broker;

import progress.message.client.EGeneralException;

class EInvalidClientAddress extends EGeneralException
{
	private static final int ERROR_ID = 155;

	EInvalidClientAddress() {super(ERROR_ID);}

	private EInvalidClientAddress(String reason) {super(ERROR_ID, reason);}

}
