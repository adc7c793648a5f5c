/*
 * Stand-in for the management container (outside code): the named attributes
 * of a configuration element. A value is a String, a Boolean, a byte[], an
 * IAttributeList, a Reference or a nested IAttributeSet. Change handlers
 * registered on a set hear of its changes: one on the whole set gets an
 * IDeltaAttributeSet, one on a single attribute that attribute's new value;
 * each hears itemDeleted when what it is bound to goes.
 */
package com.bradetec.mf.common.config;

import java.util.HashMap;

import com.bradetec.mf.common.IComponentContext;

public interface IAttributeSet
{
    public Object getAttribute(String name);

    public HashMap getAttributes();

    public void registerAttributeChangeHandler(IComponentContext context, IAttributeChangeHandler handler);

    public void registerAttributeChangeHandler(IComponentContext context, String attributeName, IAttributeChangeHandler handler);

    /** Removes the handlers context registered on this set. */
    public void unregisterAttributeChangeHandler(IComponentContext context);
}
