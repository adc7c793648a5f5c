package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;

import java.util.ArrayList;
import java.util.HashMap;

import progress.message.broker.AgentRegistrar;

/**
 * This handler will within a broker component watch for changes in authentication SPI defination
 * and it set the new definations in agent registrar.
 * 
 */
class AuthSPIDefinationChangeHandler implements IAttributeChangeHandler {
		
	/**
	 * Holds the attribute map taken at construction. Each delta is applied to it in place, so
	 * later reads see the merged configuration. It stays null when built with a null set, and then
	 * every change is ignored.
	 */
	private HashMap m_attributeSet;
	
	// Construction
	AuthSPIDefinationChangeHandler(
		IAttributeSet attributeSet ) {
		
		if(attributeSet != null) {
			m_attributeSet = attributeSet.getAttributes();			
		}
		
	}
	
	public void itemDeleted() {
		
	}
	
	public void itemModified( Object o ) {
		
		if(o == null){
			return;
		}
		
		if(m_attributeSet == null){
			return;
		}
		
		traceKeyAndValues();
		
		String authSPINameInChangeHandler     = null;
		String authSPINameInAgentRegistrar    = null;
		
		if(m_attributeSet != null){
			// The name is read before the delta is applied. The decision therefore compares the
			// name held before this change with the registrar's current name, so a delta that
			// renames the SPI still re-initialises it when the old name matched.
			authSPINameInChangeHandler     = (String)m_attributeSet.get("AUTH_SPI_NAME");
			authSPINameInAgentRegistrar    = AgentRegistrar.getExternalDomainAuthSPIConfig().getAuthSPIName();
		}
		
		
		// only the SPI currently in use by the agent registrar gets re-initialized
		boolean isReInitNeeded = false;
		
		if(authSPINameInChangeHandler != null && authSPINameInAgentRegistrar != null){
			if(authSPINameInChangeHandler.equals(authSPINameInAgentRegistrar)){
				isReInitNeeded = true;
			}
		}
			
		// Any other kind of object stops here, after only the name comparison.
		if(o instanceof IDeltaAttributeSet) {
			IDeltaAttributeSet das = (IDeltaAttributeSet)o;
			
			/* first, deleted attributes */
			String[] deletedAttrNames = das.getDeletedAttributesNames();
			// Deletions go first, then modifications, then new attributes. A name that is both
			// deleted and added in one delta ends up present.
			if((deletedAttrNames != null) && (deletedAttrNames.length > 0)){				
				for(int i = 0; i < deletedAttrNames.length; i++){
					if(m_attributeSet.containsKey(deletedAttrNames[i])){
						m_attributeSet.remove(deletedAttrNames[i]);
					}
				}				
			}
			    		
    		/* second, modified attributes */	
		    String[] modifiedAttrNames = das.getModifiedAttributesNames();
		    if((modifiedAttrNames != null) && (modifiedAttrNames.length > 0)){					    					    
			    for(int i = 0; i < modifiedAttrNames.length; i++){
			    	// If reading a value throws, that name is skipped and any previous value stays
			    	// in the map.
			    	try{
				       	/* in the end this will be replaced by modified value*/
				    	m_attributeSet.put(modifiedAttrNames[i],das.getNewValue(modifiedAttrNames[i]));				    	
				    }
				    catch(Exception ex){		    				    
				    }    	
		    	}    			    
		    }
		    
		    /* third, new attributes */
		    String[] newAttrNames = das.getNewAttributesNames();
			if((newAttrNames != null) && (newAttrNames.length > 0)){
				for(int i = 0; i < newAttrNames.length; i++){
			    	try{
			    		/* in the end this will be added */
			    		m_attributeSet.put(newAttrNames[i],das.getNewValue(newAttrNames[i]));	    		    		
			    	}
			    	catch(Exception ex){	  		    		    				  				  	    
			    	}   	
			    }    
			}
			
		    traceKeyAndValues();
            
		    String authSPIName                 = (String)m_attributeSet.get("AUTH_SPI_NAME");
		    String className		 		   = (String)m_attributeSet.get("CLASS_NAME");
 		    ArrayList classpath                = new ArrayList();
 		    
 		    // CLASSPATH must be an IAttributeList. Any other type prints the trace and leaves
 		    // classpath empty, and that empty list is still passed to the registrar.
 		    Object classpathValue              = m_attributeSet.get("CLASSPATH");
 		    if(classpathValue != null){
 		    	try{
 		    		IAttributeList list = (IAttributeList)classpathValue;
	 		        if(list != null){
	 		            classpath = list.getItems();
	 		        }
 		    	}
 		    	catch(ClassCastException ce){
 		    	   ce.printStackTrace();
 		    	}
 		    }
 		    
		    // All three settings are written before initAuthenticationSPI so that it sees the
		    // complete new definition.
		    if(isReInitNeeded){
			    ExternalDomainAuthSPIConfig externalDomainAuthSPIConfig = AgentRegistrar.getExternalDomainAuthSPIConfig();
			    externalDomainAuthSPIConfig.setAuthSPIName(authSPIName);
			    externalDomainAuthSPIConfig.setClassName(className);
			    externalDomainAuthSPIConfig.setClasspath(classpath);
		    
			    AgentRegistrar.initAuthenticationSPI();		    
		    }
		    
		}
		
				
	}	
	
	private void traceKeyAndValues(){
		
	}
}
