package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;

import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.util.EAssertFailure;
import progress.message.util.QueueUtil;
import progress.message.zclient.QOP;

/**
 * Helper class to call new QoPTypeChangeHandler as needed
 * when new QoPs are added
 */
public class QoPConfigChangeHelper
{
	/** 
	 * Convenience implementation nothing more.  Some combination of
	 * the broker component calling the two static methods depending on
	 * change type.
	 *
	 * @param context the context -  maybe unnecessary 
	 * @param elementChange, passed in from the broker component
	 * @param configID, can be derived
	 * @param bindHelper, needed to bind attribute change handlers
	 */
	public static void handleConfigurationChange(IComponentContext context, IElementChange elementChange, String configID, ConfigurationChangeBindHelper bindHelper)
	{
		// Only additions (type 0) are acted on; every other change type is ignored.
		final int changeType = elementChange.getChangeType();
		
		// 0: element added
		if (changeType == 0)
		{
			handleNewQoP(context, elementChange, bindHelper);
		}
	}
	
	/**
	 * Helper method to get the data from the newly added QoP and store it in
	 * a QOP and set it to the securityObject
	 */
	public static void handleNewQoP(IComponentContext context, IElementChange elementChange, ConfigurationChangeBindHelper bindHelper)
	{
		IElement newElement = (IElement)elementChange.getElement();
		
		IAttributeSet das = newElement.getAttributes();
		// An element without attributes, QOP or RESOURCE_NAME is ignored.
		if (das != null && das.getAttribute("QOP") != null && das.getAttribute("RESOURCE_NAME") != null) {
			String resourceName = (String) das.getAttribute("RESOURCE_NAME");
			String resourceType = (String) das.getAttribute("RESOURCE_TYPE");
			
			// Queue names must be given without the "$Q." prefix, because the conversion below
			// adds it. A prefixed name throws EAssertFailure.
			if ("queue".equalsIgnoreCase(resourceType) && 
				resourceName.startsWith("$Q."))
			{
				throw new EAssertFailure("RESOURCE_NAME " + resourceName + " cannot have prefix " + "$Q.");
			}
			
			if ("queue".equalsIgnoreCase(resourceType)) {
				// the broker need the RESOURCE_NAME in the secobj to be in the secobj format (i.e. $Q.order not order)
				resourceName = QueueUtil.queueNameToSecSubject(resourceName);
			}
			String qopName = (String) das.getAttribute("QOP");
			// NONE gives 0, INTEGRITY gives 1, PRIVACY gives 2. Any other name keeps 0, the same
			// as NONE.
			short qopType = 0; // just a default that will be overwritten
			
			if(qopName.equalsIgnoreCase("NONE")) {
				qopType = 0;
			} else if (qopName.equalsIgnoreCase("INTEGRITY")) {
				qopType = 1;
			} else if (qopName.equalsIgnoreCase("PRIVACY")) {
				qopType = 2;
			}
			
			// create Q0P and value from attributes in the new element
			QOP qop = new QOP(qopType);
			
			if (qopName != null && resourceName != null) {
				// set new QOP to secobj and bind attribute change handler
				try {
					// The QOP is stored first. If that throws IOException, no handlers are bound
					// for the resource and the error is logged.
					AgentRegistrar.getAgentRegistrar().getSecurityBean().setQOP(resourceName, qop);
					bindHelper.bindRemoveQoPChangeHandler(resourceName, das);
					bindHelper.bindQoPTypeChangeHandler(resourceName, das);
				} catch (IOException e) {
					context.logMessage("Cannot set the QOP of " + resourceName, e, 2);
				}
			}
				
		}
		
	}
	

}
