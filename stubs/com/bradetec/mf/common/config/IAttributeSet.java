/*
 * Stand-in for the management container (outside code): the named attributes
 * of a configuration element; a value is a String or a nested IAttributeSet.
 */
package com.bradetec.mf.common.config;

import java.util.HashMap;

public interface IAttributeSet
{
    public Object getAttribute(String name);

    public HashMap getAttributes();
}
