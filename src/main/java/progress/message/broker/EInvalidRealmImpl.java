/*
 * Package-private exception with fixed ERROR_ID; the reason-taking constructor is the only one
 * reachable outside the class.
 */
package progress.message.broker;

import progress.message.client.EGeneralException;

class EInvalidRealmImpl extends EGeneralException
{
    private static final int ERROR_ID = 161;

    private EInvalidRealmImpl()
    {
        super(ERROR_ID);
    }

    EInvalidRealmImpl(String reason)
    {
        super(ERROR_ID, reason);
    }

}
