package progress.message.zclient;

/**
 * What a connection and its broker agreed at the connect: the session
 * version.
 */
public final class NegotiatedConnectParms
{
    private final byte m_sessionVer;

    NegotiatedConnectParms(byte sessionVer)
    {
        m_sessionVer = sessionVer;
    }

    /** A copy of parms, for a connection that goes on from another. */
    public static NegotiatedConnectParms buildNegotiatedConnectParms(NegotiatedConnectParms parms)
    {
        return new NegotiatedConnectParms(parms.m_sessionVer);
    }

    public byte getSessionVer()
    {
        return m_sessionVer;
    }
}
