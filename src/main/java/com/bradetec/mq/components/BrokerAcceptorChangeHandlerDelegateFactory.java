/*
 * Supplies the change-handler delegates for a broker's acceptor configuration: none for broker
 * references, one BrokerAcceptorChangeHandler per acceptor element, and one AcceptorsChangeHandler
 * for the list of acceptors. When the list changes, that handler reads the ACCEPTORS set again
 * from the named configuration element and brings the shared AcceptorHolder in line with it. It
 * removes acceptors that are no longer listed, then creates those newly listed. Both passes run
 * under the holder's lock.
 */
package com.bradetec.mq.components;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;

import progress.message.broker.Acceptor;
import progress.message.broker.AcceptorHolder;
import progress.message.broker.Broker;
import progress.message.net.ESocketConfigException;

/**
 * The broker's own delegates: a BrokerAcceptorChangeHandler for each
 * acceptor, and for the list of acceptors one that opens those newly listed
 * and stops those no longer listed.
 */
public class BrokerAcceptorChangeHandlerDelegateFactory implements IBrokerAcceptorChangeHandlerDelegateFactory
{
    /**
     * Returns a fresh empty list, so the broker adds no delegates of its own for changes to broker
     * references.
     */
    public List createBrokerReferencesChangeHandlerDelegates(IComponentContext context, IElement primarybce, String bname)
    {
        return new ArrayList();
    }

    /**
     * Always a one-element list; bname and primary are not used here, only the context, the
     * primary element and the name of the element that holds ACCEPTORS.
     */
    public List createAcceptorsChangeHandlerDelegates(IComponentContext context, IElement primarybce, String bname,
                                                      boolean primary, String configElemName)
    {
        ArrayList delegates = new ArrayList();
        delegates.add(new AcceptorsChangeHandler(context, primarybce, configElemName));
        return delegates;
    }

    /**
     * Also a one-element list, but every argument is passed on to BrokerAcceptorChangeHandler.
     */
    public List createAcceptorChangeHandlerDelegates(IComponentContext context, IElement primarybce, String bname,
                                                     boolean primary, String configElemName)
    {
        ArrayList delegates = new ArrayList();
        delegates.add(new BrokerAcceptorChangeHandler(context, primarybce, bname, primary, configElemName));
        return delegates;
    }

    /**
     * Makes the broker's acceptors those that the ACCEPTORS set of the
     * configuration element lists.
     */
    static class AcceptorsChangeHandler implements IAttributeChangeHandler
    {
        private IComponentContext m_context;
        private IElement m_primarybce;
        private String m_configElemName;

        AcceptorsChangeHandler(IComponentContext context, IElement primarybce, String configElemName)
        {
            m_context = context;
            m_primarybce = primarybce;
            m_configElemName = configElemName;
        }

        /**
         * A deletion is ignored, and the acceptors are left as they are.
         */
        public void itemDeleted()
        {
        }

        public void itemModified(Object o)
        {
            // The element is looked up again on every change rather than held, so each call works
            // from the configuration as it stands now.
            IAttributeSet refs = (IAttributeSet) m_context.getConfiguration(m_configElemName, true).getAttributes().getAttribute("ACCEPTORS");
            // Only the referenced element names matter and the set's keys are ignored; a name
            // listed twice counts once.
            HashSet<String> listed = new HashSet<String>();
            for (Object ref : refs.getAttributes().values())
                listed.add(((Reference) ref).getElementName());
            AcceptorHolder holder = AcceptorHolder.getAcceptorHolder();
            Broker broker = Broker.getBroker();
            // Both passes hold the holder's lock, so removals and additions run as one step for
            // any other code that locks the holder.
            synchronized (holder)
            {
                // getAcceptors yields Hashtables of acceptors, and every acceptor whose name is
                // not in the list is removed from the holder.
                for (Enumeration e = holder.getAcceptors(); e.hasMoreElements(); )
                {
                    for (Iterator it = ((Hashtable) e.nextElement()).values().iterator(); it.hasNext(); )
                    {
                        Acceptor acceptor = (Acceptor) it.next();
                        if (listed.contains(acceptor.getAcceptorName()))
                            continue;
                        // An acceptor is stopped only while the broker is running; otherwise it is
                        // just dropped from the holder.
                        if (broker != null && broker.getState() == Broker.STATE_RUNNING)
                            acceptor.stopAcceptor();
                        holder.removeAcceptor(acceptor.getAcceptorName());
                    }
                }
                // Example: if the holder has A and B and the list is B and C, the first pass
                // removes A, B is kept, and this pass creates C.
                for (String name : listed)
                {
                    if (holder.getAcceptor(name) != null)
                        continue;
                    Acceptor acceptor = null;
                    try
                    {
                        acceptor = ConfigPropertiesPopulator.newAcceptor(m_context, holder, name, m_primarybce);
                        // When there is no broker, the acceptor is built here but not initialised.
                        if (broker != null)
                            broker.initAcceptor(acceptor);
                    }
                    catch (ESocketConfigException e)
                    {
                        // A failure is logged at level 2 and the loop goes on to the next name, so
                        // one bad acceptor does not block the others.
                        m_context.logMessage("Acceptor configuration failure, trace follows...", e, 2);
                    }
                    catch (IOException e)
                    {
                        m_context.logMessage("Failed to initialize acceptor \"" + acceptor.getURL() + "\" , trace follows...", e, 2);
                    }
                }
            }
        }
    }
}
