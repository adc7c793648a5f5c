/*
 * Package-private exception with fixed ERROR_ID, built with or without a reason text.
 */
package progress.message.broker;

import progress.message.client.EGeneralException;

class EInvalidAdminAddress extends EGeneralException
{
	private static final int ERROR_ID = 156;

	EInvalidAdminAddress() {super(ERROR_ID);}

	EInvalidAdminAddress(String reason) {super(ERROR_ID, reason);}

}
