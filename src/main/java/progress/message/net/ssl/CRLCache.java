package progress.message.net.ssl;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.security.auth.x500.X500Principal;

import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;
import progress.message.zclient.SessionConfig;

/**
 * Holds the CRLs that its stores give and answers whether a certificate is
 * revoked. A store may hand the cache its CRLs (populate); the CRL of each
 * {@link CRLCachePolicy} is fetched from the stores by its distribution point
 * when the policy is added and then again every refresh interval, and is
 * dropped from the cache once its lifetime is over. The cache registers
 * itself with CRLCachePolicy, which tells it of policies added, deleted or
 * changed.
 */
public class CRLCache extends DebugObject
{
    private CRLStore[] m_stores;

    // issuer (X500Principal) -> Entry
    private Hashtable m_crls = new Hashtable();

    // distribution point -> CRLCachePolicy
    private Hashtable m_policies = new Hashtable();

    // distribution point -> issuer (X500Principal) of the CRL fetched there
    private Hashtable m_issuerByDP = new Hashtable();

    private Updater m_updater = new Updater();

    private static final class Entry
    {
        X509CRL m_crl;
        long m_expires;

        Entry(X509CRL crl, long expires)
        {
            m_crl = crl;
            m_expires = expires;
        }
    }

    /**
     * Binds and initializes the stores, takes the policies registered with
     * CRLCachePolicy and starts refreshing their CRLs.
     *
     * @throws InvalidCRLStoreParametersException if a store's settings are wrong
     */
    public CRLCache(CRLStore[] stores) throws InvalidCRLStoreParametersException
    {
        super("CRLCache");
        m_stores = stores;
        for (int i = 0; i < stores.length; i++)
        {
            stores[i].bind(this);
            stores[i].init();
        }

        CRLCachePolicy[] policies = CRLCachePolicy.register(this);
        if (policies != null)
            try
            {
                init(policies);
            }
            catch (CRLCacheUpdateException e)
            {
                SessionConfig.logMessage(e.getMessage(), SessionConfig.getLevelWarning());
            }
        m_updater.start();
    }

    /**
     * Whether the CRL of cert's issuer, if the cache holds one, lists cert.
     */
    public boolean isRevoked(X509Certificate cert)
    {
        X500Principal issuer = cert.getIssuerX500Principal();
        Entry entry = (Entry)m_crls.get(issuer);
        if (entry != null && entry.m_expires < System.currentTimeMillis())
        {
            m_crls.remove(issuer);
            entry = null;
        }
        boolean revoked = entry != null && entry.m_crl.isRevoked(cert);
        if (DEBUG)
            debug("certificate " + cert.getSerialNumber() + " of " + issuer + (revoked ? " is revoked" : " is not revoked") +
                  (entry == null ? " (no CRL)" : ""));
        return revoked;
    }

    /**
     * Stops refreshing, unregisters from CRLCachePolicy and cleans up the stores.
     */
    public void close()
    {
        CRLCachePolicy.register(null);
        m_updater.shutdown();
        for (int i = 0; i < m_stores.length; i++)
            m_stores[i].cleanup();
    }

    /**
     * Takes the policies and fetches their CRLs.
     *
     * @throws CRLCacheUpdateException if a CRL could not be obtained; the
     *         other policies are still taken
     */
    public void init(CRLCachePolicy[] policies) throws CRLCacheUpdateException
    {
        CRLCacheUpdateException failure = null;
        for (int i = 0; i < policies.length; i++)
        {
            m_policies.put(policies[i].getDistributionPoint(), policies[i]);
            try
            {
                update(policies[i]);
            }
            catch (CRLCacheUpdateException e)
            {
                failure = e;
            }
        }
        wake();
        if (failure != null)
            throw failure;
    }

    public void addPolicy(CRLCachePolicy policy) throws CRLCacheUpdateException
    {
        init(new CRLCachePolicy[] {policy});
    }

    /**
     * Drops the policy and the CRL fetched for it.
     */
    public void deletePolicy(CRLCachePolicy policy)
    {
        m_policies.remove(policy.getDistributionPoint());
        Object issuer = m_issuerByDP.remove(policy.getDistributionPoint());
        if (issuer != null)
            m_crls.remove(issuer);
        wake();
    }

    /**
     * Has the CRL of the policy for distributionPoint fetched now.
     */
    public void forceUpdate(String distributionPoint)
    {
        CRLCachePolicy policy = (CRLCachePolicy)m_policies.get(distributionPoint);
        if (policy == null)
            return;
        policy.setNextUpdate(0);
        wake();
    }

    /**
     * Adds a CRL, in DER form, to the cache.
     *
     * @return the CRL's issuer name, or null if the data is no CRL
     */
    public String populate(byte[] crl)
    {
        X500Principal issuer = populate(crl, -1);
        return issuer == null ? null : issuer.getName();
    }

    /**
     * The issuer name of a CRL in DER form, or null if the data is no CRL.
     */
    public String getIssuerName(byte[] crl)
    {
        X509CRL parsed = parse(crl);
        return parsed == null ? null : parsed.getIssuerX500Principal().getName();
    }

    /**
     * Drops every CRL the cache holds; the policies stay.
     */
    public void reset()
    {
        m_crls.clear();
        m_issuerByDP.clear();
    }

    public void setDebug(boolean on)
    {
        DEBUG = on;
    }

    // lifeTime in seconds, -1 for no limit
    private X500Principal populate(byte[] data, long lifeTime)
    {
        X509CRL crl = parse(data);
        if (crl == null)
            return null;
        long expires = lifeTime < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + lifeTime * 1000;
        m_crls.put(crl.getIssuerX500Principal(), new Entry(crl, expires));
        if (DEBUG)
            debug("holds the CRL of " + crl.getIssuerX500Principal());
        return crl.getIssuerX500Principal();
    }

    private static X509CRL parse(byte[] crl)
    {
        try
        {
            return (X509CRL)CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crl));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // fetches the policy's CRL and schedules its next refresh
    private void update(CRLCachePolicy policy) throws CRLCacheUpdateException
    {
        String dp = policy.getDistributionPoint();
        long now = System.currentTimeMillis();
        policy.setLastUpdated(now);
        policy.setNextUpdate(now + policy.getRefreshInterval() * 1000);

        X500Principal issuer = null;
        for (int i = 0; i < m_stores.length && issuer == null; i++)
        {
            try
            {
                byte[] crl = m_stores[i].getCRLByDP(dp);
                if (crl != null)
                    issuer = populate(crl, policy.getCacheLifeTime());
            }
            catch (RuntimeException e)
            {
                SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
            }
        }
        if (issuer == null)
            throw new CRLCacheUpdateException(prAccessor.getString("CRL_UPDATE_FAILED") + dp);
        m_issuerByDP.put(dp, issuer);
    }

    private synchronized void wake()
    {
        notifyAll();
    }

    // waits until a policy's CRL is due
    private synchronized CRLCachePolicy nextDue() throws InterruptedException
    {
        while (true)
        {
            long delay = 0;
            if (!m_policies.isEmpty())
            {
                CRLCachePolicy next = CRLCachePolicy.nextUpdate((CRLCachePolicy[])m_policies.values().toArray(new CRLCachePolicy[0]));
                delay = next.getNextUpdate() - System.currentTimeMillis();
                if (delay <= 0)
                    return next;
            }
            wait(delay);
        }
    }

    private final class Updater extends DebugThread
    {
        Updater()
        {
            super("CRLCache updater");
            setDaemon(true);
        }

        public void threadMain() throws InterruptedException
        {
            while (!isShuttingDown())
            {
                CRLCachePolicy policy = nextDue();
                try
                {
                    update(policy);
                }
                catch (CRLCacheUpdateException e)
                {
                    SessionConfig.logMessage(e.getMessage(), SessionConfig.getLevelWarning());
                }
            }
        }
    }
}
