package progress.message.net.ssl.jsafe;

import progress.message.net.ssl.CRLCache;

/**
 * The TLS settings of a server of the JSAFE implementation: as a client's,
 * and a server with a trust decider requires its clients' certificates.
 */
public class jsafeSSLServerControl extends jsafeSSLClientControl
{
    public boolean configureTrustDecider(String caCertsDir, CRLCache crls)
    {
        if (!super.configureTrustDecider(caCertsDir, crls))
            return false;
        m_params.setClientAuthentication(true);
        return true;
    }

    protected boolean isServer()
    {
        return true;
    }
}
