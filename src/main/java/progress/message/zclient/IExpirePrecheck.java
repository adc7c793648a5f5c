package progress.message.zclient;

import progress.message.msg.IMgram;

/**
 * Decides ahead of its time to live whether a queued message expires.
 */
public interface IExpirePrecheck
{
    /**
     * @return 0 if m may stay, anything else if it expires
     */
    public int precheck(IMgram m);
}
