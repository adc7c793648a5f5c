package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IElement;

import java.io.IOException;

import progress.message.broker.Acceptor;
import progress.message.broker.AcceptorHolder;
import progress.message.broker.Broker;
import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPSAcceptor;
import progress.message.net.ESocketConfigException;

/**
	Handle a change to any attribute of a particular configuration element which defines an acceptor
 */
public class BrokerAcceptorChangeHandler implements IAttributeChangeHandler 
{
    private String 		m_configElementName = "";
    private IElement 	m_primarybce;      	
    private String 		m_bname;                                    
    private IComponentContext m_context = null;
    
	/**
		The acceptor itself is looked up by configuration element name when a change arrives
	 */	
	BrokerAcceptorChangeHandler(IComponentContext  context, IElement primarybce, String bname, boolean primary, String configElementName)
	{
		m_context = context;
		m_primarybce = primarybce;
		m_bname = bname;
		m_configElementName = configElementName;
	}

	public void itemDeleted()
	{
		AcceptorHolder holder = AcceptorHolder.getAcceptorHolder();
		// Lookup, stop and removal run under the holder's lock, so handlers of this class never
		// interleave on the holder.
		synchronized (holder)
		{
			Acceptor acceptor = holder.getAcceptor(m_configElementName);
			if(acceptor == null)  //not in use?
				return;
			Broker broker = Broker.getBroker();
			if( broker != null && broker.getState() == Broker.STATE_RUNNING )
				acceptor.stopAcceptor();
			// The entry is removed even when the broker is not running, so the holder no longer
			// lists the deleted acceptor.
			holder.removeAcceptor(m_configElementName);
		}
	}
	public void itemModified(Object o)
	{
		AcceptorHolder holder = AcceptorHolder.getAcceptorHolder();
		synchronized (holder)
		{
			//
			// Set up for recreating the acceptor
			//
			Acceptor acceptor = holder.getAcceptor(m_configElementName);
			if(acceptor == null)  //not in use?
				return;
			//
			// Do not modify http acceptor
			//
			if(acceptor instanceof HTTPAcceptor || acceptor instanceof HTTPSAcceptor)
				return;
			Broker broker = Broker.getBroker();
			//
			// Stop the current acceptor 
			//
			if( acceptor != null )
			{
				// The acceptor is stopped only while the broker is running. It is removed from the
				// holder in every case, so no entry remains under this name when the new acceptor
				// is created.
				if( broker != null && broker.getState() == Broker.STATE_RUNNING )
				{
					String msg = acceptor.getAcceptorName()+": reconfiguring acceptor"; 
					m_context.logMessage(msg,3);
					acceptor.stopAcceptor();
				}
				holder.removeAcceptor(m_configElementName);
			}
			//
			// Create the new acceptor
			//
			try
			{
				acceptor = ConfigPropertiesPopulator.newAcceptor(m_context, holder, m_configElementName, m_primarybce );
			}
			catch(ESocketConfigException e)
			{
				m_context.logMessage("Acceptor reconfiguration failure, trace follows...",e,2);
				return;
			}   
			//
			// Start the acceptor if running
			//
            try
            {
		        // initAcceptor is called whenever a broker exists, not only when it is in the
		        // running state.
		        if( broker != null )
					broker.initAcceptor( acceptor );
            }
            catch(IOException e)
                {
                    m_context.logMessage("Failed to reinitialize acceptor \""+acceptor.getURL()+"\" , trace follows...",e,2);
                }        
		}
	}
}
