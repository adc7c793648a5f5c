package progress.message.broker;

import progress.message.client.EGeneralException;

// Thrown if the broker encounters an expired evaluation license
class EExpiredEvaluationLicenseKey extends EGeneralException
{
    private static final int ERROR_ID = 1406;

    // constructors
    EExpiredEvaluationLicenseKey ()
    {
         super(ERROR_ID);
    }

    EExpiredEvaluationLicenseKey (String reason)
    {
         super(ERROR_ID, reason);
    }
}
