/*
 * Unchecked EGeneralException with error id 109, built with or without a reason text.
 */
package progress.message.client;

public class EInvalidSubjectSyntax extends EGeneralException
{
    private static final int ERROR_ID = 109;

    public EInvalidSubjectSyntax()
    {
        super(ERROR_ID);
    }

    public EInvalidSubjectSyntax(String reason)
    {
        super(ERROR_ID, reason);
    }

}
