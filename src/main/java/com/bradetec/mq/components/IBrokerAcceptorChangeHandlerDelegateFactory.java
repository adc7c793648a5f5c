package com.bradetec.mq.components;

import java.util.List;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IElement;

/**
 * Makes the handlers (IAttributeChangeHandler) to which a
 * BrokerAcceptorChangeDelegator passes the changes it hears.
 */
public interface IBrokerAcceptorChangeHandlerDelegateFactory
{
    /** For the changes of the broker's references to other elements. */
    public List createBrokerReferencesChangeHandlerDelegates(IComponentContext context, IElement primarybce, String bname);

    /** For the changes of the element that lists the acceptors. */
    public List createAcceptorsChangeHandlerDelegates(IComponentContext context, IElement primarybce, String bname,
                                                      boolean primary, String configElemName);

    /** For the changes of the element of one acceptor. */
    public List createAcceptorChangeHandlerDelegates(IComponentContext context, IElement primarybce, String bname,
                                                     boolean primary, String configElemName);
}
