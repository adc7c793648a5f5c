package progress.message.net.ssl;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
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
 * dropped from the cache once its lifetime is over. CRLCachePolicy tells
 * its one listener of policies added, deleted or changed; that listener is a
 * hub that passes each notice on to every open cache, so that each cache
 * adds and removes only itself.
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

    private Updater m_updater;

    // the open caches, to which s_hub passes CRLCachePolicy's notices
    private static final ArrayList s_caches = new ArrayList();
    private static final CRLCache s_hub = new CRLCache();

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

        CRLCachePolicy[] policies;
        synchronized (s_caches)
        {
            s_caches.add(this);
            policies = CRLCachePolicy.register(s_hub);
        }
        m_updater = new Updater();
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

    // the hub: no stores, no updater
    private CRLCache()
    {
        super("CRLCache");
        m_stores = new CRLStore[0];
    }

    // the open caches, or this one alone if it is not the hub
    private CRLCache[] targets()
    {
        if (this != s_hub)
            return new CRLCache[] {this};
        synchronized (s_caches)
        {
            return (CRLCache[])s_caches.toArray(new CRLCache[s_caches.size()]);
        }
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
     * Stops refreshing, stops taking CRLCachePolicy's notices (the hub is
     * unregistered with the last open cache) and cleans up the stores.
     */
    public void close()
    {
        synchronized (s_caches)
        {
            if (s_caches.remove(this) && s_caches.isEmpty())
                CRLCachePolicy.register(null);
        }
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

    /**
     * Takes the policy and fetches its CRL; the hub has each open cache
     * take it.
     */
    public void addPolicy(CRLCachePolicy policy) throws CRLCacheUpdateException
    {
        CRLCacheUpdateException failure = null;
        CRLCache[] caches = targets();
        for (int i = 0; i < caches.length; i++)
        {
            try
            {
                caches[i].init(new CRLCachePolicy[] {policy});
            }
            catch (CRLCacheUpdateException e)
            {
                failure = e;
            }
        }
        if (failure != null)
            throw failure;
    }

    /**
     * Drops the policy and the CRL fetched for it (the hub: in each open
     * cache).
     */
    public void deletePolicy(CRLCachePolicy policy)
    {
        CRLCache[] caches = targets();
        for (int i = 0; i < caches.length; i++)
        {
            caches[i].m_policies.remove(policy.getDistributionPoint());
            Object issuer = caches[i].m_issuerByDP.remove(policy.getDistributionPoint());
            if (issuer != null)
                caches[i].m_crls.remove(issuer);
            caches[i].wake();
        }
    }

    /**
     * Has the CRL of the policy for distributionPoint fetched now (the hub:
     * by each open cache).
     */
    public void forceUpdate(String distributionPoint)
    {
        CRLCache[] caches = targets();
        for (int i = 0; i < caches.length; i++)
        {
            CRLCachePolicy policy = (CRLCachePolicy)caches[i].m_policies.get(distributionPoint);
            if (policy == null)
                continue;
            policy.setNextUpdate(0);
            caches[i].wake();
        }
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
