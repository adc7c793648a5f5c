/*
 * Stand-in for the management container (outside code): a configuration
 * element.
 */
package com.bradetec.mf.common.config;

import com.bradetec.mf.common.config.query.AttributeName;

public interface IElement
{
    public IElementIdentity getIdentity();

    public IAttributeSet getAttributes();

    /** The value of the named attribute, or null. */
    public Object getAttribute(AttributeName name);
}
