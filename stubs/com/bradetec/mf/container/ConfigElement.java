/*
 * Stand-in for the management container (outside code): a configuration
 * element held in memory, with its attribute set.
 */
package com.bradetec.mf.container;

import java.util.HashMap;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;

public class ConfigElement implements IElement
{
    private AttributeSet m_attributes;

    public ConfigElement(HashMap attributes)
    {
        m_attributes = new AttributeSet(attributes);
    }

    public IAttributeSet getAttributes()
    {
        return m_attributes;
    }

    public static class AttributeSet implements IAttributeSet
    {
        private HashMap m_map;

        public AttributeSet(HashMap map)
        {
            m_map = map;
        }

        public Object getAttribute(String name)
        {
            return m_map.get(name);
        }

        public HashMap getAttributes()
        {
            return m_map;
        }
    }
}
