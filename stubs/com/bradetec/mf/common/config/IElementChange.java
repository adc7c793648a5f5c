/*
 * Stand-in for the management container (outside code): a change of a
 * configuration element that the container hands the component: type 0 an
 * added element, 1 a modified one (an IDeltaElement), 2 a deleted one.
 */
package com.bradetec.mf.common.config;

public interface IElementChange
{
    public int getChangeType();

    public Object getElement();
}
