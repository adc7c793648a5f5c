/*
 * Stand-in for the management container (outside code): an attribute that
 * refers to another configuration element by its name.
 */
package com.bradetec.mf.common.config;

public class Reference
{
    private String m_elementName;

    public Reference(String elementName)
    {
        m_elementName = elementName;
    }

    public String getElementName()
    {
        return m_elementName;
    }

    public boolean equals(Object o)
    {
        return o instanceof Reference && ((Reference) o).m_elementName.equals(m_elementName);
    }

    public int hashCode()
    {
        return m_elementName.hashCode();
    }
}
