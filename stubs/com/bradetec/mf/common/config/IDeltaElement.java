/*
 * Stand-in for the management container (outside code): a modified
 * configuration element, with how its attributes changed.
 */
package com.bradetec.mf.common.config;

public interface IDeltaElement extends IElement
{
    public IDeltaAttributeSet getDeltaAttributes();
}
