/*
 * Stand-in for the management container (outside code): the name of an
 * attribute, to look it up in an element.
 */
package com.bradetec.mf.common.config.query;

public class AttributeName
{
    private String m_name;

    public AttributeName(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }
}
