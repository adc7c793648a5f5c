/*
 * Unchecked EGeneralException with error id 105, built with or without a reason text.
 */
package progress.message.client;

public class EUnknownBrokerHost extends EGeneralException
{
    private static final int ERROR_ID = 105;

    public EUnknownBrokerHost()
    {
        super(ERROR_ID);
    }

    public EUnknownBrokerHost(String reason)
    {
        super(ERROR_ID, reason);
    }

}
