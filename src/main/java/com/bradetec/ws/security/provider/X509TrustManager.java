/*
 * Decides whether one X.509 certificate is trusted, against either the KeyStore given to init or
 * one passed in on the call. After a check of its validity dates, the certificate is first looked
 * for in the store by issuer DN and serial number and must equal the stored entry. If that fails,
 * every store entry whose subject equals the certificate's issuer DN is collected, and the
 * certificate is trusted if any of their public keys verifies its signature. DNs are reparsed
 * through X500Principal before comparison, so differences in format or spacing do not block a
 * match.
 */
package com.bradetec.ws.security.provider;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

/**
 * Default implementation of X509TrustManager
 * 
 */
public class X509TrustManager extends com.bradetec.ws.security.X509TrustManager
{
	/**
	 * When true, each lookup and comparison step is printed to standard output.
	 */
	private static boolean doDebug = false;
	
    /**
     * Null until init is called; until then the single-argument isTrusted returns false.
     */
    private KeyStore m_trustStore = null;
    
    
    /* 
     * public constructor
     */
    public X509TrustManager()
    {        
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.ws.security.X509TrustManager#init(java.security.KeyStore)
     */
    public void init(KeyStore trustStore)
    {
        m_trustStore = trustStore;
    }

    /* (non-Javadoc)
     * @see com.bradetec.ws.security.X509TrustManager#isTrusted(java.security.cert.X509Certificate)
     */
    public boolean isTrusted(X509Certificate cert)
    {
        // Uses the store from init; call init first.
        return isTrusted(cert, m_trustStore);
    }
    
    public boolean isTrusted(X509Certificate cert, KeyStore trustStore)
    {
        // A missing store or certificate gives false rather than an exception.
        if (trustStore == null || cert == null)
        {
        	if (doDebug)
        		System.out.println("X509TrustManager: Trust store or signing certificate not available.");
        	
            return false;
        }

        String alias = null;
        // These string forms of the DNs are normalized again inside the lookup helpers.
        String subjectString = cert.getSubjectDN().getName();
        String issuerString = cert.getIssuerDN().getName();
        // The certificate's own serial number; together with the issuer DN it identifies this
        // exact certificate.
        BigInteger issuerSerial = cert.getSerialNumber();
        
		if (doDebug)
		{
	    	System.out.println("X509TrustManager: Signing certificate with subject DN = " + subjectString);
	    	System.out.println("X509TrustManager: Signing certificate with issuer DN = " + issuerString + " (serial " + issuerSerial + ")");
		}
		
		// check validity of the certificate
		//
		try
		{
			// An expired or not-yet-valid certificate is rejected here, before any store lookup.
			cert.checkValidity(new Date(System.currentTimeMillis()));						
		}
		catch (Exception ex)
		{
			if (doDebug)
				System.out.println("X509TrustManager: Invalid certificate - " + ex.getMessage());
			
			return false;
		}
		
        // look up the certificate in the truststore by 
        // 1. issuer's name and serial number
        // 2. issuer's name as the subject name of a trusted certificate

        // 1. Look up the certificate in the truststore by issuer's name and serial number
        //
        alias = getAliasByIssuerSerialNumber(issuerString, issuerSerial, trustStore);
        
        if (alias != null)
        {
        	// A match on issuer and serial is not enough by itself; the stored certificate must
        	// equal the presented one. Certificate equality compares encoded forms.
        	X509Certificate[] certs = getCertificates(alias, trustStore);
        	
        	// Only the first alias found by issuer and serial is compared; if it holds a different
        	// certificate, the issuer-signature check below still runs.
        	if (certs != null && certs.length > 0 && cert.equals(certs[0]))
        	{
        		if (doDebug)
        			System.out.println("X509TrustManager: Signing certificate found in the trust store.");
        		
        		return true;
        	}
        }

		if (doDebug)
        	System.out.println("X509TrustManager: Signing certificate NOT found in the trust store.");
        
        // 2. Look up issuer certificates in the truststore by subject name, 
        //    then check whether the certificate has been signed by one of them.
        //
        String[] aliases = getAliasesBySubjectDN(issuerString, trustStore);
        
        // Null means the alias scan stopped on an entry with no certificate; an empty array means
        // no store entry has the issuer's DN as its subject.
        if (aliases == null || aliases.length < 1)
        {
        	if (doDebug)
        		System.out.println("X509TrustManager: No issuer found in the trust store via issuer DN " + issuerString);
        	
        	return false;
        }
        
        // Candidates are tried in the order the store returns them, and the first key that
        // verifies the signature wins; a failed verification moves on to the next alias.
        for (int i = 0; i < aliases.length; i++)
        {
            alias = aliases[i];
            
            X509Certificate[] certs = getCertificates(alias, trustStore);
            
            if (certs == null | certs.length < 1)
            {
            	if (doDebug)
            		System.out.println("X509TrustManager: KeyStore internal error - could not retrieve certificate(s) via alias " + alias);
            }
            else
            {
	        	try 
	        	{
	        		if (doDebug)
	            		System.out.println("X509TrustManager: Validating signing certificate with issuer " + certs[0].getSubjectDN().getName());
	        		
	        		// The first certificate in each candidate's chain is taken as the issuer, and
	        		// its public key checks the signature; only this one level of signing is
	        		// verified here.
	        		cert.verify(certs[0].getPublicKey());
	        		return true;
	        	}
	        	catch (Exception ex) 
	        	{
	        		if (doDebug)
	        			System.out.println("X509TrustManager: Could not verify signing certificate with issuer " + certs[0].getSubjectDN().getName());
	        	}    	        	
            }
        }
        
        if (doDebug)
        	System.out.println("X509TrustManager: Certificate path NOT verified for certificate " + subjectString);
        
        // No candidate issuer key verified the signature.
        return false;
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.ws.security.X509TrustManager#isTrusted(java.security.cert.X509Certificate[])
     */
    public boolean isTrusted(X509Certificate[] certs)
    {
		// not supported
    	return false;
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.ws.security.X509TrustManager#isTrusted(java.security.cert.X509Certificate[], java.security.KeyStore)
     */
    public boolean isTrusted(X509Certificate[] certs, KeyStore trustStore)
    {
        // not supported
        return false;
    }
    
    
    // ---- helper methods ----
    //
    
    private String getAliasByIssuerSerialNumber(String issuerDN, BigInteger serialNumber, KeyStore trustStore)
    {
        // X500Principal parses the DN string and throws IllegalArgumentException for one it cannot
        // parse, which is not caught here.
        X500Principal issuer = new X500Principal(issuerDN);        
        
       	// Rewritten to the RFC 2253 form so that it compares directly with
       	// getIssuerX500Principal().getName() below.
       	issuerDN = issuer.getName();
       	
        X509Certificate x509cert = null;
        Vector certRDN = null;
        Certificate cert = null;
        
        if (doDebug)
        {
	        System.out.println("X509TrustManager: Looking up certificate by issuer (serial number)...");
	        System.out.println("X509TrustManager: Issuer DN " + issuer.getName());
	        System.out.println("X509TrustManager: Serial number " + serialNumber);
        }

        try
       	{
            Enumeration e = trustStore.aliases();
            
            while (e.hasMoreElements())
            {
                String alias = (String)e.nextElement();
                
                // Key entries have a chain whose first element is the entry's own certificate;
                // trusted-certificate entries have no chain, hence the fallback to getCertificate.
                Certificate[] certs = trustStore.getCertificateChain(alias);
                
                if (certs == null || certs.length == 0)
                {
                    cert = trustStore.getCertificate(alias);
                    
                    if (cert == null)
                    {
                        if (doDebug)
                        	System.out.println("X509TrustManager: KeyStore failure: unable to locate certificate by alias " + alias);
                    
                        continue;
                    }
                }
                else
                {
                    cert = certs[0];
                }
                
                // Entries that are not X.509 cannot match, so they are skipped.
                if (!(cert instanceof X509Certificate))
                    continue;
                
                x509cert = (X509Certificate)cert;
                
                if (doDebug)
                	System.out.println("X509TrustManager: Comparing certificate " + x509cert.getSubjectX500Principal().getName() + " (" + x509cert.getSerialNumber() + ")");
                
                boolean match = false;
 
                // The serial number is compared first, as a number; the issuer is compared only
                // when the serials agree. For example, a stored 1001 against a requested 1001 goes
                // on to compare the issuer names, while a stored 1002 never matches.
                if (x509cert.getSerialNumber().compareTo(serialNumber) == 0)
                {
                	if (doDebug)
                		System.out.println("X509TrustManager: Serial number " + x509cert.getSerialNumber() + " MATCHED.");
                	
                	match = x509cert.getIssuerX500Principal().getName().equals(issuerDN);
                }
                else
                {
                	if (doDebug)
                		System.out.println("X509TrustManager: Serial number " + x509cert.getSerialNumber() + " NOT MATCHED.");
                }
                
                if (doDebug)
                	System.out.println("X509TrustManager: Issuer DN " + x509cert.getIssuerX500Principal().getName() + (match ? " MATCHED." : " NOT MATCHED."));
                
                
                // The first match in the store's enumeration order is returned.
                if (match)
                    return alias;
            }
        } 
        catch (KeyStoreException e) 
        {
        }
        
        // Reached when nothing matched, or when the store was not loaded and aliases() threw
        // KeyStoreException.
        return null;
         
	}
	           
    
    /**
     * Collects every alias whose entry's subject, in RFC 2253 form, equals the given DN, so a
     * store may offer several candidate issuers.
     */
    private String[] getAliasesBySubjectDN(String subjectDN, KeyStore trustStore)
	{
        X500Principal x500 = new X500Principal(subjectDN); 
       	
        subjectDN = x500.getName();
        
		if (doDebug)
        	System.out.println("X509TrustManager: Retrieving certificate(s) by subject DN: " + subjectDN);
        
        Vector aliases = new Vector();
        
        Certificate cert = null;
        
        try 
        {
            Enumeration e = trustStore.aliases();
       		 
            while (e.hasMoreElements()) 
            {
                String alias = (String)e.nextElement();
                
                Certificate[] certs = trustStore.getCertificateChain(alias);
                
                if (certs != null && certs.length != 0)
                {
                    cert = certs[0];
                }
                else
                {
                    cert = trustStore.getCertificate(alias);
                    
                    if (cert == null) 
                    {
                        // An alias with neither a chain nor a certificate stops the whole scan and
                        // returns null, not the matches found so far.
                        return null;
                    }
                    else
                    {
                        certs = new Certificate[1];
                        certs[0] = cert;
                    }
                }
                
                if (cert instanceof X509Certificate) 
                {
                	X509Certificate x509 = (X509Certificate)cert;
                    
                	// Exact string equality of the normalized names; the given DN was put into RFC
                	// 2253 form above for this comparison.
                	boolean match = x509.getSubjectX500Principal().getName().equals(subjectDN);
                	
                    if (match) 
                    	aliases.add(alias);
                    
             		if (doDebug)
                    	System.out.println("X509TrustManager: Certificate " + x509.getSubjectX500Principal().getName() + (match ? " - MATCHED." : " - NOT MATCHED."));
                 }
            }
        } 
        catch (KeyStoreException e) 
        {
            // the trust store is not initialized
        }
        
        // Copied into an array, which is empty when nothing matched or when the store threw before
        // any alias was read.
        String[] result = new String[aliases.size()];
        
        for (int i = 0; i < aliases.size(); i++)
        {
            result[i] = (String)aliases.elementAt(i);   
        }
        
        return result;
    }
    
    /**
     * Returns the alias's chain, or else its single certificate wrapped in a one-element array, or
     * null if the alias has neither.
     */
    private X509Certificate[] getCertificates(String alias, KeyStore trustStore)
    {
        Certificate[] certs = null;
        
        try 
        {
            certs = trustStore.getCertificateChain(alias);
            
            if (certs == null || certs.length == 0)
            {
                Certificate cert = trustStore.getCertificate(alias);
                
                if (cert == null) 
                {
                    // not in trust store
                    return null;
                }
                else
                {
                    certs = new Certificate[1];
                    certs[0] = cert;
                }
            }
        }
        catch (KeyStoreException e)
        {
            // the trust store is not initialized
        }
        
        // Each entry is cast to X509Certificate, so callers get the chain in store order with the
        // entry's own certificate first.
        X509Certificate[] x509certs = new X509Certificate[certs.length];
        
        for (int i = 0; i < certs.length; i++)
        {
            x509certs[i] = (X509Certificate)certs[i];
        }
        
        return x509certs;
    }
}
