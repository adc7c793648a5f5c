/*
 * Applies configuration changes for two broker security flags by writing the static Config fields
 * ENABLE_ACL_CHECK_AT_RESTORE and SET_JMSXUSERID. itemDeleted turns both flags off. itemModified
 * reads a delta attribute set in a fixed order: deleted names first, then modified names, then new
 * names. Attribute names are matched case-insensitively. Because the lists are processed in that
 * order, a name that shows up in a later list overrides what an earlier list set.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.broker.Config;

/**
 * Classname: SecurityParametersChangeHandler
 */
public class SecurityParametersChangeHandler implements IAttributeChangeHandler 
{

    /*
     * (non-Javadoc)
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemDeleted()
     */
    public void itemDeleted() 
    {
    	// When the whole item is removed, both features are switched off instead of keeping their
    	// last values.
    	Config.ENABLE_ACL_CHECK_AT_RESTORE = false;
    	Config.SET_JMSXUSERID = false;
    }

    /*
     * (non-Javadoc)
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemModified(java.lang.Object)
     */
    public void itemModified(Object newValue) 
    {
	    int i;
        // Any other value, including null, is ignored, since instanceof is false for null.
        if( newValue instanceof IDeltaAttributeSet ) {        	
        	
            IDeltaAttributeSet das = (IDeltaAttributeSet)newValue;
            
            // Deleting an attribute means falling back to false here; the value is not read from
            // the delta.
            String[] deletedAttrNames = das.getDeletedAttributesNames();
            if (deletedAttrNames != null && deletedAttrNames.length > 0) {
	            for( i = 0; i < deletedAttrNames.length; i++ ) {
	                if (deletedAttrNames[i] != null) {
			        	if (deletedAttrNames[i].equalsIgnoreCase("ENABLE_ACL_CHECK_AT_RESTORE")) {
			        		Config.ENABLE_ACL_CHECK_AT_RESTORE = false;
			        	} else if (deletedAttrNames[i].equalsIgnoreCase( "SET_JMSXUSERID")) {
			        		Config.SET_JMSXUSERID = false;
			            } 	                	
	                }	                	                    
	            }
            }

            String[] modifiedAttrNames = das.getModifiedAttributesNames();
            if (modifiedAttrNames != null && modifiedAttrNames.length > 0) {
	            for( i = 0; i < modifiedAttrNames.length; i++ ) {
	                if (modifiedAttrNames[i] != null) {
			        	if (modifiedAttrNames[i].equalsIgnoreCase("ENABLE_ACL_CHECK_AT_RESTORE")) {
			        		// If getNewValue throws NotModifiedAttException, the message is logged
			        		// at level 2, the flag keeps its current value and the loop continues
			        		// with the next name.
			        		try {
								configAclCheckAtRestore(das);
							} catch (NotModifiedAttException ex) {
			    				BrokerComponent.getComponentContext().logMessage(ex.getMessage(), ex, 2);
							}
			        	} else if (modifiedAttrNames[i].equalsIgnoreCase( "SET_JMSXUSERID")) {
			        		try {
								configJmsxUserId(das);
							} catch (NotModifiedAttException ex) {
			    				BrokerComponent.getComponentContext().logMessage(ex.getMessage(), ex, 2);
							}
			            } 	                	
	                }	                	                    
	            }
            }
            
            String[] newAttrNames = das.getNewAttributesNames();
            if (newAttrNames != null && newAttrNames.length > 0) {
	            for( i = 0; i < newAttrNames.length; i++ ) {
	                if (newAttrNames[i] != null) {
			        	// New attributes go through the same setters as modified ones, so adding
			        	// and changing an attribute behave the same way.
			        	if (newAttrNames[i].equalsIgnoreCase("ENABLE_ACL_CHECK_AT_RESTORE")) {
			        		try {
								configAclCheckAtRestore(das);
							} catch (NotModifiedAttException ex) {
			    				BrokerComponent.getComponentContext().logMessage(ex.getMessage(), ex, 2);
							}
			        	} else if (newAttrNames[i].equalsIgnoreCase( "SET_JMSXUSERID")) {
			        		try {
								configJmsxUserId(das);
							} catch (NotModifiedAttException ex) {
			    				BrokerComponent.getComponentContext().logMessage(ex.getMessage(), ex, 2);
							}
			            } 	                	
	                }	                	                    
	            }
            }
        }
    }
    
    private static void configJmsxUserId(IDeltaAttributeSet das) throws NotModifiedAttException
    {
    	Boolean value = (Boolean) das.getNewValue("SET_JMSXUSERID");
    	
    	// A null new value turns the flag off. Example: a new value of true while ENABLE_SECURITY
    	// is false stores false.
    	if (value != null) {
    		//Config.SET_JMSXUSERID only true if Config.ENABLE_SECURITY is true
    		Config.SET_JMSXUSERID = value.booleanValue() && Config.ENABLE_SECURITY;
    	} else {
    		Config.SET_JMSXUSERID = false;	    		
    	}
    }

    private static void configAclCheckAtRestore(IDeltaAttributeSet das) throws NotModifiedAttException
    {
    	// Unlike SET_JMSXUSERID, this flag takes the configured value directly and does not depend
    	// on ENABLE_SECURITY.
    	Boolean value =(Boolean) das.getNewValue("ENABLE_ACL_CHECK_AT_RESTORE");
    	
    	if (value != null) {
    		Config.ENABLE_ACL_CHECK_AT_RESTORE = value.booleanValue();
    	} else {
    		Config.ENABLE_ACL_CHECK_AT_RESTORE = false;	    		
    	}
    }
}
