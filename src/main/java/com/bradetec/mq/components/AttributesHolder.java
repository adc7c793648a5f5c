package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeSet;

/**
 * Holds the attribute set of the running configuration that a change
 * handler is bound to.
 */
public class AttributesHolder
{
    private IAttributeSet m_attributes;

    public AttributesHolder(IAttributeSet attributes)
    {
        m_attributes = attributes;
    }
}
