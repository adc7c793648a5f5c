/*
 * Loads, configures and starts a pluggable authentication provider for an external security
 * domain. Configuration arrives through package-private setters that write static fields, so every
 * instance shares the last values set. getNewInstance builds a class loader from the configured
 * classpath, instantiates the configured class, passes it the attribute settings and calls init. A
 * missing provider name, a blank class name or any thrown error yields null rather than an
 * exception, so callers must check the result; thrown errors are logged through handleException.
 */
package com.bradetec.mq.components;

import com.bradetec.security.pass.broker.ConnectionException;
import com.bradetec.security.pass.broker.IAuthentication;
import com.bradetec.util.debug.Debug;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import progress.message.security.ENoAuthService;

public class ExternalDomainAuthSPIConfig {
	
	// flags for debugging
    static final boolean DEBUG_PASS_CPP = true;
    
    static final boolean DEBUG_PASS_ASPI_EVENTS = true;
    
    public static final boolean DEBUG_PASS_ASPI_RUNTIME = true;
    
    // message keys
    private static final String AUTHENTICATION_SPI = "Authentication SPI ";
    private static final String CLASS_CAST_ERROR = "CLASS_CAST_ERROR";
    private static final String CLASS_NOT_FOUND = "CLASS_NOT_FOUND";
    private static final String CANNOT_INST_CLASS = "CANNOT_INST_CLASS";
    private static final String ACCESS_ERROR = "ACCESS_ERROR";
    private static final String SECURITY_ERROR = "SECURITY_ERROR";
    private static final String AUTH_SPI_EXCEPTION =
        "AUTH_SPI_EXCEPTION";
    private static final String LOAD_CLASS_FAILED =
        "LOAD_CLASS_FAILED";
    
    
    // external domain settings
    private static boolean s_isExternalDomain;
    private static volatile String s_domainName;
    
    private static Map s_groupMap;
    private static volatile String s_authSPIReferenceName ;
    private static volatile String s_authSPIName ;
    private static volatile String s_className ;
    /**
     * Starts as an empty synchronized list so getNewInstance can call isEmpty and size before any
     * classpath is set; setClasspath replaces it with the caller's own list.
     */
    private static List s_classpath = Collections.synchronizedList( new ArrayList());
    private static HashMap s_attributeSettings;
    
    
    
    //
    // static accessors and mutators of this class
    //
    
    final void setReferenceName(String referenceName){
        // internal name
        s_authSPIReferenceName = referenceName;
    }
    
    
    final void setClassName(String className) {
                                              
        // debugName returns its argument, so the class name is stored exactly as given; trimming
        // happens later in getNewInstance.
        s_className = debugName(className);
    }
    
    
    final void setClasspath(ArrayList classpath){
        s_classpath = classpath;
    }
    
    
    final void setAttributeSettings(HashMap attributeSettings){
        s_attributeSettings = attributeSettings;
    }
    
    
    final String getAuthSPIName() {
        return s_authSPIName;
    }
    
    
    final void setAuthSPIName(String name){
        s_authSPIName = debugName(name);
    }
    
    
    public final Map getGroupMap() {
        return s_groupMap;
    }
    
    
    final void setGroupMap(HashMap groupMap) {
        // Later reads go through a synchronized view of the supplied map;
        // Collections.synchronizedMap throws NullPointerException on null, so a map must be
        // passed.
        s_groupMap = Collections.synchronizedMap(groupMap);
    }
    
    
    final void setExternalDomainFlag(boolean externalDomain){
        s_isExternalDomain = externalDomain;
    }
    
    
    final void setExternalDomainName(String externalDomainName){

        s_domainName = debugName(externalDomainName);
    }
    
    
 
    /**
     * The name is returned unchanged.
     */
    private String debugName(String name) {
        return name;
    }
    
    
    
    
    
    public final IAuthentication getNewInstance() {
        
        
        
        try {
            
            // A null provider name means no provider is configured; null is returned and nothing
            // is logged.
            if ( s_authSPIName == null ) return null;
            
            // The trimmed name is written back to the shared field, so "  MyAuth " is loaded as
            // "MyAuth" from then on; a name that trims to empty is logged and null is returned.
            if ( s_className == null || (s_className=s_className.trim()).length() == 0 ) {
                String error = "[-2000] Authentication SPI " +
                    progress.message.client.prAccessor.getString ("CLASS_NOT_FOUND");
                    BrokerComponent.getComponentContext().logMessage (error,
                    1);
                 return null ;
            }
            
            // a missing classpath is only logged; the class is then looked up
            // through the broker's class loader
            if ( s_classpath.isEmpty() ) {
                String error = "[-2005] Authentication SPI " +
                    progress.message.client.prAccessor.getString ("CLASSPATH_NOT_FOUND");
                    BrokerComponent.getComponentContext().logMessage (error,
                    2);
            }
            
            URL[] urls = new URL[s_classpath.size()];
            
            for ( int i=0; i<urls.length; i++ ) {
                String s = (String)s_classpath.get(i);
                File f = new File(s);
                // Each entry is first tried as a file path; if no such file exists, the string
                // must parse as a URL, otherwise MalformedURLException reaches the Throwable
                // handler and is logged with id -1.
                urls[i] = f.exists() ? f.toURL() : (new URL(s));
                
            }
            
            // load the class through a URL class loader on top of the broker's class loader
            URLClassLoader cl = new URLClassLoader(urls , BrokerComponent.getBrokerComponent().getClass().getClassLoader());
            // load Class

            Class c = cl.loadClass(s_className);
            
            Object o = c.newInstance();
            
            // If the object does not implement IAuthentication as seen from this class's loader,
            // the class is loaded and instantiated again through Class.forName, which uses the
            // loader of this class; if that copy also fails the test, the cast below throws
            // ClassCastException, logged with id -2001.
            if (o instanceof IAuthentication == false) {
            	// Log dynamic class loading of Service Domain Authentication SPI failure.
            	BrokerComponent.getComponentContext().logMessage (prAccessor.getString ("DYNAMIC_CLASS_LOADING_OF_AUTHENTICATION_SPI_FAILURE"),
                        2);

            	// try to load it through the classloader that loaded this class.
            	c = Class.forName(s_className);
            	o = c.newInstance();
            }

            IAuthentication spi =(IAuthentication) o;
            
            // The attribute settings are handed over before init runs, so the provider has its
            // configuration when it starts; a ConnectionException from these calls is logged with
            // id -2008.
            spi.setConfigInfo(s_attributeSettings);
            
            spi.init();
            
            return  spi  ;
        }
        catch (ClassCastException e) {
            handleException(e, -2001, AUTHENTICATION_SPI+ progress.message.client.prAccessor.getString(CLASS_CAST_ERROR) + s_className);
        }
        catch (ClassNotFoundException e) {
            handleException(e, -2001, AUTHENTICATION_SPI+ progress.message.client.prAccessor.getString(CLASS_NOT_FOUND) + s_className);
        }
        catch (InstantiationException e) {
            handleException(e, -2002, AUTHENTICATION_SPI+ progress.message.client.prAccessor.getString(CANNOT_INST_CLASS) + s_className);
        }
        catch (IllegalAccessException e) {
            handleException(e, -2003, AUTHENTICATION_SPI+ progress.message.client.prAccessor.getString(ACCESS_ERROR) + s_className);
        }
        catch (SecurityException e) {
            handleException(e, -2006, AUTHENTICATION_SPI+ progress.message.client.prAccessor.getString(SECURITY_ERROR) + s_className);
        }
        catch (ConnectionException e) {
        	
            handleException(e, -2008, progress.message.client.prAccessor.getString(AUTH_SPI_EXCEPTION) + s_className);
        }
        
        catch (Throwable e) {
        	
            handleException(e, -1, AUTHENTICATION_SPI+ progress.message.client.prAccessor.getString(LOAD_CLASS_FAILED) +
            s_className + " due to exception " + e );
        }
        return null;
        
    }
    
    
    /**
     * Wraps the cause in an ENoAuthService carrying the id and text, then logs the message with
     * that exception attached; nothing is rethrown, so getNewInstance goes on to return null.
     */
    private static void handleException(Throwable throwable, int errorId, String errorMsg) {
        ENoAuthService eNoAuthService = new ENoAuthService(errorId, errorMsg);
        eNoAuthService.initCause(throwable);
        BrokerComponent.getComponentContext().logMessage (eNoAuthService.getMessage(),eNoAuthService,
                1);
    }
    
    
    static void verbose() {
    }
    
    private static Map traceGroupMapItems () {
        // The field is read once so the loop walks a single map even if setGroupMap swaps it
        // meanwhile; each key and value is traced, and the same map is returned, or null if none
        // is set.
        Map map = s_groupMap;

        
        if (map != null) {
            Iterator iter = map.keySet().iterator();
            while ( iter.hasNext()) {
                Object key = iter.next();
                Object value = map.get(key);
                Debug.trace("\tKey: " + key + ", value: " + value);
            } // end of while
        } // end of if
        return map;
    }
    
} // end of ExternalDomainAuthSPIConfig
