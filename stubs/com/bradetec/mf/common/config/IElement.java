/*
 * Stand-in for the management container (outside code): a configuration
 * element.
 */
package com.bradetec.mf.common.config;

public interface IElement
{
    public IAttributeSet getAttributes();
}
