package progress.message.broker;

import progress.message.zclient.SessionConfig;

/**
 * Client ids made from addresses.
 */
public final class AddrUtil
{
    private AddrUtil()
    {
    }

    /** The client id of the user uid's application appid: a hash of the two, not negative. */
    public static long stringToClientId(String uid, String appid)
    {
        long h = 1125899906842597L;
        String s = uid + "$" + appid;
        for (int i = 0; i < s.length(); i++)
            h = 31 * h + s.charAt(i);
        return h & Long.MAX_VALUE;
    }

    /**
     * The client that the directed subject subject names.
     *
     * @exception EInvalidClientAddress if subject is not directed
     */
    public static long getIdFromDirectedSubject(String subject)
    {
        long id = SessionConfig.getDirectedClientId(subject);
        if (id < 0)
            throw new EInvalidClientAddress();
        return id;
    }
}
