/*
 * Authenticates users by password, by digest token or by X.509 certificate, and hands every call
 * to one shared AccessController. The controller picks its mode once, when it is created: security
 * disabled, an external authentication provider registered with AgentRegistrar, or the local user
 * database that AgentRegistrar supplies. Certificate checks pass the certificate to the external
 * provider, or else reduce its subject DN to a CN and look that name up locally without a
 * password. Provider exceptions are caught and turned into a null Principal, which callers read as
 * "not authenticated".
 */
package com.bradetec.ws.security.provider;

import com.bradetec.security.pass.broker.IAuthentication;
import com.bradetec.security.pass.broker.UsernameToken;
import com.bradetec.security.pass.client.IPasswordUser;
import com.bradetec.ws.security.DomainTrustManager;
import com.bradetec.ws.security.PasswordTrustManager;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.zclient.IUser;
import progress.message.zclient.ProgressPasswordUser;

/**
 * The default PasswordTrustManager implementation: if PASS Server is available, authenticate through it;
 * otherwise, authenticate through the local domain user database (provided securty is enabled and the
 * security database is available).
 *
 */
public class DefaultTrustManager extends PasswordTrustManager implements DomainTrustManager
{
	/**
	 * When true, the nested controller prints each authentication attempt to standard output.
	 */
	private static boolean doDebug = false;
	
    AccessController m_controller = null;
	
	/**
	 * Constructor
	 * 
	 */
	public DefaultTrustManager() 
    {
		// Every instance shares the same controller, so the mode chosen when that controller is
		// first built holds for all of them.
		m_controller = AccessController.getController();
  		
    }
    
	/**
	 * Authenticate the user through PASS server if available; otherwise, authenticate
	 * through a local domain user database.
	 * 
	 * @see com.bradetec.ws.security.PasswordTrustManager#authenticate(java.lang.String, java.lang.String)
	 */
	public Principal authenticate(String username, String password) 
	{
		// Delegates with a password required, so on the local database path a null password or a
		// wrong password yields null.
		return m_controller.authenticate(username, password);
	}
    
    public Principal authenticate(String username, String digest, String nonce, String createdTime)
    {
        // Only an external provider can check digest credentials; without one this returns null,
        // even when security is disabled.
        return m_controller.authenticate(username, digest, nonce, createdTime );
    }
	
	/**
	 * Not supported.
	 */
	public Principal isTrusted(X509Certificate[] certs) 
    {
		return null;		
	}
	
	/**
	 * Use PASS server to authenticate a certificate, or try reversing to a CN
	 * and use local authentication database (provided there is one).
	 */
	public Principal isTrusted(X509Certificate cert) 
    {
		// With no external provider, the subject's CN is looked up locally and no password is
		// checked.
		return m_controller.isTrusted(cert);
	}
	
	/**
	 * Process-wide singleton that holds the authentication mode and the objects it needs.
	 */
	public static class AccessController
    {
        private static Object s_sync = new Object();
        /**
         * Volatile so that a thread which skips the lock in getController still sees a fully
         * constructed controller.
         */
        private static volatile AccessController s_controller = null;
        
        
        public static AccessController getController()
        {
            // The first check skips the lock once the controller exists; the second check, inside
            // the lock, stops two racing threads from each creating one.
            if (s_controller == null) 
            {
                synchronized (s_sync) 
                {
                    if (s_controller == null) 
                    {
                        s_controller = new AccessController();            
                    }
                }
            }
            return s_controller;
        }
        
        /**
         * Copied once, when the controller is created, so later changes to Config.ENABLE_SECURITY
         * do not affect the existing controller.
         */
        private boolean m_securityEnabled = Config.ENABLE_SECURITY;
        private boolean m_external = false;
        private IUser m_secdb = null;
        private IAuthentication m_externalProvider = null;
        
        private AccessController() 
        {           
            // With security off, the provider and the database both stay null; the authenticate
            // methods return before using either of them.
            if (!m_securityEnabled)
                return;
            
            m_externalProvider = AgentRegistrar.getAuthenticationSPI();
            
            if (m_externalProvider != null)
            {
                m_external = true;    
            }
            else
            {
                m_secdb = AgentRegistrar.getAgentRegistrar();
            }
            
        }
                
        public Principal authenticate(String name)
        {
            // Name-only lookup, used when a certificate CN stands in for the user.
            return authenticate(name, null, false);
        }
        
        public Principal authenticate(String name, String password)
        {
            return authenticate(name, password, true);
        }

        /**
         * Security off accepts any name by wrapping it in a new user object; the external provider
         * ignores passwordRequired; the local path needs a non-null name, and a password when one
         * is required.
         */
        public Principal authenticate(String name, String password, boolean passwordRequired)
        {
            if (doDebug)
            	System.out.println("DefaultTrustManager: authenticating user " + name + ", password required = " + passwordRequired);
                
            // if security is off, always authenticate
            //
            if (!m_securityEnabled)
            	return new ProgressPasswordUser(name, password);
            	
            
            if (m_external)
            {
                // use PASS server to authenticate
                //
                try
                {
                    // The password reaches the provider as bytes in the platform default charset.
                    return m_externalProvider.authenticate( name, password.getBytes(), null);
                }
                catch (Exception ex)
                {
                    return null;
                }   
            }
            else if (name != null && (passwordRequired == false || password != null))
            {
            	// use local security database
                //
                ProgressPasswordUser user = m_secdb.getUser( name );
                
                // With no password check, the lookup result is itself the answer, which is null
                // for an unknown name.
                if ( !passwordRequired )
                	return user;
                
                if ( user == null )
                {
                    return null;
                }
                
                // The stored user record checks the password itself; a mismatch yields null rather
                // than an exception.
                return user.authenticate( password ) ? user : null;
            }
            else
            {
            	// Reached for a null name, or for a null password when one is required.
            	return null; 
            }
        }
        
		public Principal authenticate(String user,	String digest, String nonce,	String createdTime) 
		{
            // Stays null unless the external provider returns a user, so a provider exception or a
            // missing provider both end in null.
            IPasswordUser puser = null;
            
			if (m_external)
            {
				try
				{
					UsernameToken tok = new UsernameToken(user, digest, true, nonce, createdTime);
				    
					// The digest, nonce and creation time are packed into a UsernameToken and
					// serialized; the provider gets these bytes in place of a password.
					byte[] credentials = tok.toByteArray();

					puser = m_externalProvider.authenticate( user, credentials, null);
					
				}
				catch(Exception ex)
				{
				}
            }
            
            return puser;
		}

        public Principal isTrusted(X509Certificate cert)
        {
            // A null certificate is rejected before any mode is consulted.
            if (cert == null)
                return null;
                        
            if (m_external)
            {
                // use PASS server to authenticate
                
                try
                {
                	// The provider accepts a certificate array, so the single certificate is
                	// wrapped in a one-element array and no username or password is passed.
                	X509Certificate[] certs = new X509Certificate[1];
                	
                	certs[0] = cert;
                	                	
                    return m_externalProvider.authenticate( null, null, certs);
                }
                catch (Exception ex)
                {
                    return null;
                }
            }
            else
            { 
                // resolve DN to CN and use local security database
                return authenticate(parseCN(cert.getSubjectDN().getName()));
            }
        }
        
    }
	
	/**
	 * Returns the value of the first comma-separated component that starts with "CN=" once
	 * trimmed. For example, "O=Org, CN=alice, C=US" splits into "O=Org", "CN=alice" and "C=US" and
	 * returns "alice". A DN with no such component, or with a lowercase "cn=", gives null, and the
	 * local lookup then fails because the name is null.
	 */
	private static String parseCN(String rdn)
	{
		if (rdn == null)
			return null;
		
		StringTokenizer tknizer = new StringTokenizer(rdn, ",", false);
		
		String token;
		
		while (tknizer.hasMoreElements())
		{
			token = (String)tknizer.nextElement();
			
			token = token.trim();
			
			if (token.startsWith("CN="))
			{
				return token.substring(3, token.length());				
			}
		}  
		
		return null;	
	}

}
