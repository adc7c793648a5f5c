package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;

import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.db.EDatabaseException;
import progress.message.zclient.QOP;

/**
 * Update QOP (in secobj) based on config change
 */
public class QoPTypeChangeHandler implements IAttributeChangeHandler
{
	/**
	 * Fixed by the constructor; every update targets this one resource.
	 */
	private String m_resourceName = null;
	

	public QoPTypeChangeHandler(String resourceName)
	{
		m_resourceName = resourceName;
	}

	public void itemDeleted()
	{

	}

	public void itemModified(Object newValue)
	{

		// A null value leaves the stored QOP unchanged.
		if (newValue == null)
		{
			return;
		}

		String qopName = (String)newValue;
		// Same mapping as the helper; unrecognised names give 0.
		int qopType = 0; // just a default that will be overwritten
		
		if(qopName.equalsIgnoreCase("NONE")) {
			qopType = 0;
		} else if (qopName.equalsIgnoreCase("INTEGRITY")) {
			qopType = 1;
		} else if (qopName.equalsIgnoreCase("PRIVACY")) {
			qopType = 2;
		}
		
		QOP qop = new QOP(qopType);
		
 		try {
 			// The old entry is removed before the new one is set. If setQOP then fails, the
 			// resource is left with no QOP entry, and that is logged.
 			AgentRegistrar.getAgentRegistrar().getSecurityBean().delQOP(m_resourceName);
			AgentRegistrar.getAgentRegistrar().getSecurityBean().setQOP(m_resourceName, qop);
		} catch (EDatabaseException | IOException e) {
			BrokerComponent.getComponentContext().logMessage("Cannot set the QOP of " + m_resourceName, e, 2);
			return;
		}
	}
}
