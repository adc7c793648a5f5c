/*
 * Stand-in for the management container (outside code): a handler of the
 * changes of an attribute set or of one of its attributes.
 */
package com.bradetec.mf.common.config;

public interface IAttributeChangeHandler
{
    /** The set or attribute the handler is bound to was deleted. */
    public void itemDeleted();

    /**
     * It changed: newValue is the set's IDeltaAttributeSet, or the
     * attribute's new value.
     */
    public void itemModified(Object newValue);
}
