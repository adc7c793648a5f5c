package progress.message.zclient.xonce;

import progress.message.msg.IMgram;

/**
 * Texts that describe a message in diagnostics.
 */
public final class MgramTrace
{
    private MgramTrace()
    {
    }

    /**
     * The prefix, the detail when there is one, then the message.
     */
    public static String diagnosticString(String prefix, Object detail, IMgram mgram)
    {
        return prefix + (detail == null ? "" : detail + " ") + mgram;
    }
}
