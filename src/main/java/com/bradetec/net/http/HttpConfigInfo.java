package com.bradetec.net.http;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;

/**
 * A URL entry of an HTTP or HTTPS acceptor, over its settings element: the
 * path it serves (URL) and how the messages of its requests are made,
 * among them its content mappings (the set ContentMappings: a Content-Type
 * to the message type it gives, MESSAGE, BYTES, TEXT or XML; bytes unless
 * mapped).
 */
public class HttpConfigInfo
{
    private final IAttributeSet m_attrs;

    public HttpConfigInfo(IElement element)
    {
        m_attrs = element.getAttributes();
    }

    /** The path of the URLs it serves, as /orders. */
    public String getName()
    {
        return getStringElement("URL");
    }

    public String getStringElement(String name)
    {
        return getStringElement(name, null);
    }

    public String getStringElement(String name, String dflt)
    {
        Object value = m_attrs.getAttribute(name);
        return value == null ? dflt : String.valueOf(value).trim();
    }

    /** The number, 0 if it is not given. */
    public int getIntElement(String name)
    {
        return getIntElement(name, 0);
    }

    public int getIntElement(String name, int dflt)
    {
        String value = getStringElement(name);
        return value == null ? dflt : Integer.parseInt(value);
    }

    public long getLongElement(String name, long dflt)
    {
        String value = getStringElement(name);
        return value == null ? dflt : Long.parseLong(value);
    }

    /** The flag, or null if it is not given. */
    public Boolean getBooleanElement(String name)
    {
        String value = getStringElement(name);
        return value == null ? null : Boolean.valueOf(value);
    }

    public boolean getBooleanElement(String name, boolean dflt)
    {
        Boolean value = getBooleanElement(name);
        return value == null ? dflt : value.booleanValue();
    }

    /** The message type (in upper case) of each Content-Type (in lower case). */
    public Hashtable getContentMappings()
    {
        Hashtable mappings = new Hashtable();
        IAttributeSet set = (IAttributeSet) m_attrs.getAttribute("ContentMappings");
        if (set == null)
            return mappings;
        for (Iterator it = set.getAttributes().entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry e = (Map.Entry) it.next();
            mappings.put(((String) e.getKey()).toLowerCase(), String.valueOf(e.getValue()).trim().toUpperCase());
        }
        return mappings;
    }
}
