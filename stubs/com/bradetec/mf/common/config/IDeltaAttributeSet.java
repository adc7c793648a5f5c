/*
 * Stand-in for the management container (outside code): how an attribute set
 * changed. The new value of a modified nested set is its own
 * IDeltaAttributeSet; that of a new one, the IAttributeSet.
 */
package com.bradetec.mf.common.config;

public interface IDeltaAttributeSet
{
    public String[] getNewAttributesNames();

    public String[] getModifiedAttributesNames();

    public String[] getDeletedAttributesNames();

    /**
     * @exception NotModifiedAttException if name is neither new nor modified
     */
    public Object getNewValue(String name) throws NotModifiedAttException;
}
