package progress.message.net.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A file system based CRL storage.
 * This store reads CRLs in binary form either from a directory or from a
 * comma-separated list of file names.
 */
public class FSCRLStore extends CRLStore {

    /**
     * This starts as true, so load and lookup messages print unless setDebug(false) is called.
     */
    private static boolean DEBUG = true;

    public static void setDebug(boolean on) {
        DEBUG = on;
    }

    /** The user supplied directory containing CRLs. */
    private String m_crlDir = null;

    /**
     * A map associating CRL file names with their data. The key is always the
     * file name, and the value is always the CRL's binary content.
     */
    private Hashtable m_crlByFile = null;

    /**
     * A map associating issuer names with files. The key is always the issuer
     * name and the value the file name associated.
     */
    private Hashtable m_fileByDn = null;

    /**
     * A map associating files with issuer names. The key is the file name and
     * the value is the signer's name.
     */
    private Hashtable m_dnByFile = null;

    /** This options set. */
    private FSCRLStoreParameters m_params = null;

    /**
     * Store constructor.
     * 
     * @param params
     *            the options set for this store.
     */
    public FSCRLStore(FSCRLStoreParameters params) {
        m_params = params;
    }

    CRLCache m_cache = null;
    Vector m_policies = null;

    /**
     * Set once init() has been called.
     */
    boolean m_init = false;

    /**
     * Initialize the store by reading CRLs from CRL directory.
     * 
     * @throws InvalidCRLStoreParametersException
     *             on error.
     */
    public void init() throws InvalidCRLStoreParametersException {
        // The store is marked initialized first, so a bind() made after this populates the cache
        // at once.
        m_init = true;

        // This value is either a directory or a comma-separated list of file names.
        m_crlDir = m_params.getCRLDir();
        m_crlByFile = new Hashtable();
        m_fileByDn = new Hashtable();
        m_dnByFile = new Hashtable();

        if (DEBUG) {
            System.out.println("Loading CRL(s) from " + m_crlDir);
        }

        // get a list of all file names
        String crls[] = null;
        File crlDir = new File(m_crlDir);
        if (crlDir.isDirectory()) {
            crls = crlDir.list();
        } else {
            // not a directory: treat as a comma-separated list of files
            StringTokenizer st = new StringTokenizer(m_crlDir, ",");
            Vector tmp = new Vector();
            while (st.hasMoreTokens())
                tmp.add(st.nextToken());
            // StringTokenizer skips empty tokens. For example, "a.crl,,b.crl" gives two names.
            crls = new String[tmp.size()];
            tmp.copyInto(crls);
        }

        // load each CRL one by one
        for (int i = 0; i < crls.length; i++) {
            // skip sub directories
            File crl = new File(crls[i]);
            if (crl.isDirectory())
                continue;

            // load CRL data from file
            byte[] crlData = loadCRL(crl);

            // load into table if it was read
            if (crlData != null)
                m_crlByFile.put(crls[i], crlData);
        }

        if (DEBUG) {
            System.out.println(m_crlByFile.size() + " CRL(s) loaded in total.");
        }

        // populate the cache
        if (m_cache != null) {
            // The cache is reset before repopulating, so CRLs from an earlier init do not remain.
            m_cache.reset();
            populateCache();
        }
    }

    /**
     * Clean up the store, reset the cache.
     */
    public synchronized void cleanup() {
        if (m_cache == null)
            return;

        m_cache.reset();
    }

    /**
     * Add a policy.
     * 
     * @param policy
     */
    public void addCachePolicy(CRLCachePolicy policy) {
        // Policies are kept here so populateCache can pass all of them to a cache bound later.
        if (m_policies == null)
            m_policies = new Vector();

        m_policies.add(policy);

        // even if its already inited, we can go ahead and add the policy
        if (getCache() != null)
            try {
                // A failure is only printed, and the policy stays in the local list.
                getCache().addPolicy(policy);
            } catch (CRLCacheUpdateException ex) {
                ex.printStackTrace();
            }
    }

    /**
     * Bind a cache to this store.
     */
    public void bind(CRLCache cache) {
        // If bind() comes before init(), population waits until init() runs.
        m_cache = cache;

        // populate the cache if we've been inited
        if (m_init)
            populateCache();
    }

    /**
     * Populate the cache
     */
    private void populateCache() {
        String crl = null;
        String issuerName = null;

        // initialize the cache
        if (m_policies != null)
            try {
                // The cache gets the policies before any CRL data is added.
                m_cache.init((CRLCachePolicy[]) m_policies.toArray(new CRLCachePolicy[m_policies.size()]));
            } catch (CRLCacheUpdateException ex) {
                ex.printStackTrace();
            }

        // populate the cache with CRL(s) loaded
        for (Iterator keys = m_crlByFile.keySet().iterator(); keys.hasNext();) {
            crl = (String) keys.next();
            // populate returns the issuer name or null. Only CRLs that were accepted get entries
            // in the two name maps, and a repeated issuer keeps whichever file was stored last.
            issuerName = m_cache.populate((byte[]) m_crlByFile.get(crl));
            if (issuerName != null) {
                if (DEBUG)
                    System.out.println("CRL from " + issuerName
                            + " is added to cache.");

                m_fileByDn.put(issuerName, crl);
                m_dnByFile.put(crl, issuerName);
            }
        }
    }

    /**
     * Get the cache of this store.
     */
    public CRLCache getCache() {
        return m_cache;
    }

    /**
     * Get a CRL given its issuer.
     * 
     * @param issuerName
     *            the CRL's issuer.
     * @return <code>byte[]</code> representing a CRL.
     */
    public byte[] getCRLByIssuer(String issuerName) {
        if (DEBUG)
            System.out.println("Retrieving CRL issued by " + issuerName);

        // A known issuer's file is read again from disk on every call, so changes to the file are
        // picked up.
        String crl = (String) m_fileByDn.get(issuerName);
        if (crl != null)
            return loadCRL(new File(crl));

        // make one last effort to locate CRL issued by given name
        // in list mode, the files loaded from the list
        String[] crlFiles = new File(m_crlDir).isDirectory() ? new File(m_crlDir).list()
                : (String[]) m_crlByFile.keySet().toArray(new String[0]);
        // Only files whose issuer is not yet known are tried, and a match needs exact string
        // equality.
        for (int i = 0; i < crlFiles.length; i++) {
            // skip the files whose DN is known
            if (m_dnByFile.containsKey(crlFiles[i]))
                continue;

            // load CRL data from file
            byte[] crlData = loadCRL(new File(crlFiles[i]));
            if (crlData != null) {
                // get the issuer
                String testName = getCache().getIssuerName(crlData);

                if (DEBUG && testName != null)
                    System.out.println("Found CRL issued by " + testName);

                // if names match, we've found the CRL
                if (testName != null && testName.equals(issuerName)) {
                    if (DEBUG)
                        System.out.println("Returning CRL issued by " + testName);
                    return crlData;
                }
            }
        }

        if (DEBUG)
            System.out.println("Failed to locate CRL issued by " + issuerName);

        return null;
    }

    /**
     * Get a CRL by its distribution point, which is looked up as an issuer
     * name.
     */
    public byte[] getCRLByDP(String distributionPoint) {
        // The distribution point is looked up exactly as an issuer name would be.
        return getCRLByIssuer(distributionPoint);
    }

    /**
     * Load CRL from a file.
     * 
     * @param crlFile
     *            the file containing the CRL in binary format, relative to
     *            the CRL directory in directory mode.
     * @return <code>byte[]</code> that a CRL equivalent.
     */
    private byte[] loadCRL(File crlFile) {
        byte crl[] = null;
        FileInputStream inputStream = null;

        try {
            // In directory mode the name is resolved against m_crlDir; in list mode it is the
            // file's own path. Any failure to open or read the file yields null, which callers
            // treat as no CRL.
            inputStream = new FileInputStream(new File(m_crlDir).isDirectory()
                    ? new File(m_crlDir, crlFile.getPath()) : crlFile);
            crl = new byte[inputStream.available()];
            inputStream.read(crl, 0, crl.length);
            inputStream.close();
        } catch (Exception e) {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException ex) {
                }

            // no CRL
            crl = null;

            if (DEBUG)
                e.printStackTrace();
        }

        return crl;
    }
}
