package progress.message.net.ssl;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

/** 
 * A policy for updating a CRL cache. 
 * CRLCachePolicy maintains a static collection of policy objects. 
 * CRLCachePolicy also defines a comparator and a comparison method, which are used to decide
 * which policy to use when updating the cache.
 */
public class CRLCachePolicy {
    
    private static boolean DEBUG = false;
    public static void setDebug(boolean on)
    {
        DEBUG = on;
    }
    
    //table for storing cache policies
    private static Hashtable s_policies = new Hashtable();
    
    /** 
     * Create a cache policy. This is the only method of this class
     * that will allow you to add a CRL to the list of CRLs
     * to be cached. To remove a CRL, use {@link #deletePolicy}
     * 
     * @param issuer
     *        The issuer name. It is not used by this method.
     * @param distributionPoint
     *        The distribution point as a string. This should be the distribution
     *        point specified in the certificate for which the CRL needs to be
     *        found in the store. This need not match the actual signers DN.
     * @param refreshInterval
     *        How often this CRL should be read from its source.
     * @param lifeTime
     *        After how long does the CRL need to be removed from the cache.
     * @return
     *        A CRLCachePolicy object that you can use in the future.
     */
    public static CRLCachePolicy addPolicy(String issuer,
                                           String distributionPoint,
                                           long refreshInterval,
                                           long lifeTime)
    {
        CRLCachePolicy policy = null;
        // The policy is built and stored under the table lock, keyed by distribution point. Adding
        // a second policy for the same distribution point replaces the first one.
        synchronized(s_policies)
        {
            policy = new CRLCachePolicy(distributionPoint);
            policy.setRefreshInterval(refreshInterval);
            policy.setCacheLifeTime(lifeTime);
            s_policies.put(policy.getDistributionPoint(), policy);
            if (DEBUG)
                System.out.println("Adding " + policy);
        }
        
        // notify listener, if there is any
        if (s_listener != null)
            try
            {
                // The listener is told outside the table lock. An update failure is swallowed, so
                // the policy stays in the table even if the cache could not take it.
                s_listener.addPolicy(policy);
            }
            catch(CRLCacheUpdateException e)
            {
                // ignored
            }

        return policy;
    }
    
    /**
     * Delete a policy.
     * @param distributionPoint
     *        The distribution point for the CRL.
     * @return true
     *         If a policy was removed.
     *         false otherwise.
     */
    public static boolean deletePolicy(String distributionPoint)
    {
        CRLCachePolicy policy = null;
        synchronized(s_policies)
        {
            // remove from the collection
            policy = (CRLCachePolicy)s_policies.remove(distributionPoint);
            // For an unknown distribution point nothing is removed and the listener is not called.
            if (policy == null)
                return false;
        }
        
        // notify listener, if there is any
        if (s_listener != null)
            s_listener.deletePolicy(policy);
        
        return true;
    }
    
    /**
     * Update the cache lifetime for a policy.
     * @param distributionPoint
     *        The DP, as a string, used to identify the policy being updated.
     * @param lifetime
     *        The new cache lifetime.
     * @return
     *        True if the cache lifetime was updated. False otherwise.
     */
    public static boolean updateCacheLifetime(String distributionPoint, long lifetime)
    {
        CRLCachePolicy policy = null;
        synchronized(s_policies)
        {
            policy = (CRLCachePolicy)s_policies.get(distributionPoint);
            if (policy == null)
                return false;
        }

        // Unlike a change of refresh interval, a new lifetime neither notifies the listener nor
        // forces an update.
        if (DEBUG)
            System.out.println("Updating cache lifetime for CRL " + 
                               distributionPoint +
                               ", new cache lifetime = " +
                               lifetime);

        // simply update the policy currently enforced
        policy.setCacheLifeTime(lifetime);
        return true;
    }
    
    /**
     * Update the refresh interval for a policy.
     * If successful, this will also cause the CRL to be updated immediately.
     * @param distributionPoint
     *        The DP, as a string, used to identify the policy being updated.
     * @param interval
     *        The new refresh interval, in seconds.
     * @return
     *        True if the refresh interval was updated. False otherwise.
     */
    public static boolean updateRefreshInterval(String distributionPoint, long interval)
    {
        CRLCachePolicy policy = null;
        synchronized(s_policies)
        {
            policy = (CRLCachePolicy)s_policies.get(distributionPoint);
            if (policy == null)
                return false;
        }

        if (DEBUG)
            System.out.println("Updating refresh interval for CRL " + 
                               distributionPoint +
                               ", new interval = " +
                               interval);

        // The new interval is stored before the listener is asked to fetch, so the forced update
        // already sees it.
        policy.setRefreshInterval(interval);
        
        // get the updater to fetch CRL
        if (s_listener != null)
            s_listener.forceUpdate(distributionPoint);

        return true;
    }
    
    /**
     * Register a listener cache. There can be only one listener.
     * This method can also be used to unregister a listener.
     * @param cache If a listener is registering itself,
     *              this should be the listener object.
     *              If a listener is unregistering itself,
     *              this should be null.
     * @return The currently enforced policies. 
     *         Note that this will be null if there are no policies.
     */
    public static CRLCachePolicy[] register(CRLCache cache)
    {
        // get the current policies
        synchronized(s_policies)
        {
            // this will be null to unregister
            addListener(cache);
                
            // An empty table yields null, not an empty array, so callers must check for null.
            if (s_policies.isEmpty())
                return null;
            
            // The listener was set under the same lock as this snapshot, so a policy added
            // concurrently is either in this array or is later reported to the new listener by
            // addPolicy.
            CRLCachePolicy[] policies = new CRLCachePolicy[s_policies.size()];
            int i = 0;
            Enumeration elms = s_policies.elements();
            while (elms.hasMoreElements())
                policies[i++] = (CRLCachePolicy)elms.nextElement();

            return policies;
        }
    }

    //the one and only listener
    private static volatile CRLCache s_listener = null;
    
    //add a listener
    private static void addListener(CRLCache store)
        
    {
        // Only one listener is kept. Registering replaces any earlier listener, and passing null
        // unregisters it.
        s_listener = store;
    }
    
    /** Build a list of the distribution points of all cache policies.
     * @return
     *         An array of distribution points.
     *         Will return null if the cache policy is empty.
     */
    public static String[] getCAList()
    {
        synchronized(s_policies)
        {
            // An empty table yields null, not an empty array.
            if (s_policies.isEmpty())
                return null;
                
            // build a list of CAs
            String[] list = new String[s_policies.size()];
            int i = 0;
            Enumeration elms = s_policies.elements();
            while (elms.hasMoreElements())
                list[i++] = ((CRLCachePolicy)elms.nextElement()).getDistributionPoint();
                    
            return list;
        }
    }
    
    /**
     * Ask the CRLStore updater to take care of this immediately.
     * @param distributionPoint
     *        The distribution point of the CRL to be updated.
     */
    public static void forceCRLUpdate(String distributionPoint)
    {
        // With no listener registered, the request is silently dropped.
        if (s_listener != null)
        {
            s_listener.forceUpdate(distributionPoint);

            if (DEBUG)
                System.out.println("Updating CRL " + distributionPoint);
        }
    }

    //orders policies by their next update time, earliest first
    private final static Comparator s_comparator = new Comparator()
    {
        // This compares the values directly instead of subtracting them, so large long values
        // cannot overflow an int result. Unscheduled policies hold -1 and therefore sort first.
        public int compare(Object x, Object y) {
            long update1 = ((CRLCachePolicy)x).getNextUpdate();
            long update2 = ((CRLCachePolicy)y).getNextUpdate();
            if (update1 > update2)
                return 1;
            else if (update1 == update2)
                return 0;
            else
                return -1;
        }
    };
    
    /** Given an array of policies, return the next one to be
     *  enforced. The precedence of choice is based on the comparator.
     *  The array will be sorted during this method call.
     * @param policyList
     *         An array of CRLCachePolicy objects to choose from.
     * @return
     *         The next CRLCachePolicy object to be enforced.
     */
    public static CRLCachePolicy nextUpdate(CRLCachePolicy[] policyList)
    {
        // This sorts the caller's array in place. A null array throws a NullPointerException, and
        // an empty array throws an ArrayIndexOutOfBoundsException at index 0.
        Arrays.sort(policyList, s_comparator);
        
        return policyList[0];
    }

    /**
     * The name to be returned by {@link #getIssuerName()} when no
     * issuer name has been set.
     */
    public static String UNKNOWN_CA = "Unknown CA";

    private String m_issuerName = UNKNOWN_CA;
    private String m_distributionPoint = null;
    /**
     * The default is 86400 seconds (24 * 3600).
     */
    private long m_refreshInterval = 24*3600;   //seconds, default = 1 day
    /**
     * The value -1 means not set, both here and for the last-update and next-update times.
     */
    private long m_cacheLifeTime = -1;
    private long m_lastUpdated = -1;
    private long m_nextUpdate = -1;
    
    /**
     * The one-argument constructor leaves the issuer as UNKNOWN_CA.
     */
    public CRLCachePolicy(String issuerName, String distributionPoint)
    {
        m_issuerName = issuerName;
        m_distributionPoint = distributionPoint;
    }
    
    
    public CRLCachePolicy(String distributionPoint)
    {
        m_distributionPoint = distributionPoint;
    }
    
    /**
     * Set the issuer name for this policy.
     * @param issuer
     */
    public void setIssuerName(String issuer)
    {
        m_issuerName = issuer;
    }
    
    /** 
     * Set the refresh interval for this policy.
     * @param refreshInterval How often should this CRL be updated,
     *                        in seconds.
     */
    public synchronized void setRefreshInterval(long refreshInterval)
    {
        m_refreshInterval = refreshInterval;
    }

    /**
     * Set the next update time.
     * @param nextUpdate
     */
    public void setNextUpdate(long nextUpdate)
    {
        m_nextUpdate = nextUpdate;
    }

    /**
     * Set the last update time.
     * @param lastUpdated
     */
    public void setLastUpdated(long lastUpdated)
    {
        m_lastUpdated = lastUpdated;
    }

    /**
     * Set the cache lifetime, after which a CRL needs to be taken out of the cache,
     * regardless when the cache was last updated.
     * @param cacheLifeTime
     *
     */
    public synchronized void setCacheLifeTime(long cacheLifeTime)
    {
        m_cacheLifeTime = cacheLifeTime;
    }
    
    /**
     * Get the issuer name for this cache policy.
     * It is defaulted to {@link #UNKNOWN_CA}.
     * @return This policy's issuer name
     */
    public String getIssuerName()
    {
        return m_issuerName;
    }

    /**
     * Get the distribution point for this cache policy.
     * @return This policy's distribution point.
     */
    public String getDistributionPoint()
    {
        return m_distributionPoint;
    }
    
    public synchronized long getRefreshInterval()
    {
        return m_refreshInterval;
    }
    
    public synchronized long getCacheLifeTime()
    {
        return m_cacheLifeTime;
    }
    
    public long getNextUpdate()
    {
        return m_nextUpdate;
    }
    
    public long getLastUpdated()
    {
        return m_lastUpdated;
    }
    
    public String toString()
    {
        return "CRL cache policy: dp = " + 
        m_distributionPoint + ", interval = " +
        m_refreshInterval + ", lifetime = " +
        m_cacheLifeTime;
    }

}
