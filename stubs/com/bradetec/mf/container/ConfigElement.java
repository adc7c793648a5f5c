/*
 * Stand-in for the management container (outside code): a configuration
 * element held in memory, with its name, kind and attribute set. On an
 * update a set takes the new attributes, keeping its nested sets, and then
 * tells its handlers what changed.
 */
package com.bradetec.mf.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.config.query.AttributeName;

public class ConfigElement implements IElement, IElementIdentity
{
    private String m_name;
    private String m_type;
    private AttributeSet m_attributes = new AttributeSet();

    public ConfigElement(String name)
    {
        m_name = name;
    }

    public IElementIdentity getIdentity()
    {
        return this;
    }

    public String getName()
    {
        return m_name;
    }

    public String getType()
    {
        return m_type;
    }

    void setType(String type)
    {
        m_type = type;
    }

    public AttributeSet getAttributes()
    {
        return m_attributes;
    }

    public Object getAttribute(AttributeName name)
    {
        return m_attributes.getAttribute(name.getName());
    }

    public static class AttributeSet implements IAttributeSet
    {
        private HashMap m_map = new LinkedHashMap();
        // each entry: {attribute name or null for the whole set, handler, context}
        private final ArrayList<Object[]> m_handlers = new ArrayList<Object[]>();

        public Object getAttribute(String name)
        {
            return m_map.get(name);
        }

        public HashMap getAttributes()
        {
            return m_map;
        }

        /** The nested set of the given name, made if there is none. */
        AttributeSet getSet(String name)
        {
            if (!(m_map.get(name) instanceof AttributeSet))
                m_map.put(name, new AttributeSet());
            return (AttributeSet) m_map.get(name);
        }

        public synchronized void registerAttributeChangeHandler(IComponentContext context, IAttributeChangeHandler handler)
        {
            m_handlers.add(new Object[] {null, handler, context});
        }

        public synchronized void registerAttributeChangeHandler(IComponentContext context, String attributeName,
                                                                IAttributeChangeHandler handler)
        {
            m_handlers.add(new Object[] {attributeName, handler, context});
        }

        public synchronized void unregisterAttributeChangeHandler(IComponentContext context)
        {
            for (Iterator<Object[]> it = m_handlers.iterator(); it.hasNext(); )
            {
                if (it.next()[2] == context)
                    it.remove();
            }
        }

        /**
         * Takes the attributes of next, keeping the nested sets that both
         * have, and returns what changed, or null if nothing did.
         */
        Delta take(AttributeSet next)
        {
            Delta delta = new Delta();
            for (Object name : m_map.keySet())
            {
                if (!next.m_map.containsKey(name))
                    delta.m_deleted.put((String) name, m_map.get(name));
            }
            for (Object o : next.m_map.entrySet())
            {
                Map.Entry e = (Map.Entry) o;
                Object old = m_map.get(e.getKey());
                if (old instanceof AttributeSet && e.getValue() instanceof AttributeSet)
                {
                    Delta nested = ((AttributeSet) old).take((AttributeSet) e.getValue());
                    e.setValue(old);
                    if (nested != null)
                        delta.m_modified.put((String) e.getKey(), nested);
                }
                else if (old == null)
                    delta.m_new.put((String) e.getKey(), e.getValue());
                else if (!Objects.deepEquals(old, e.getValue()))
                    delta.m_modified.put((String) e.getKey(), e.getValue());
            }
            m_map = next.m_map;
            return delta.m_new.isEmpty() && delta.m_modified.isEmpty() && delta.m_deleted.isEmpty() ? null : delta;
        }

        /**
         * Tells the handlers of this set, and of its nested sets, what delta
         * changed.
         */
        void changed(Delta delta, ComponentContext context)
        {
            for (Object[] h : handlers())
            {
                String name = (String) h[0];
                if (name == null)
                    context.call((IAttributeChangeHandler) h[1], false, delta);
                else if (delta.m_deleted.containsKey(name))
                    context.call((IAttributeChangeHandler) h[1], true, null);
                else if (delta.m_new.containsKey(name) || delta.m_modified.containsKey(name))
                    context.call((IAttributeChangeHandler) h[1], false, delta.m_modified.containsKey(name) ? delta.m_modified.get(name) : delta.m_new.get(name));
            }
            for (Map.Entry<String, Object> e : delta.m_modified.entrySet())
            {
                if (e.getValue() instanceof Delta)
                    ((AttributeSet) m_map.get(e.getKey())).changed((Delta) e.getValue(), context);
            }
            for (Object old : delta.m_deleted.values())
            {
                if (old instanceof AttributeSet)
                    ((AttributeSet) old).deleted(context);
            }
        }

        /** Tells the handlers of this set, and of its nested sets, that it went. */
        void deleted(ComponentContext context)
        {
            for (Object[] h : handlers())
                context.call((IAttributeChangeHandler) h[1], true, null);
            for (Object value : m_map.values())
            {
                if (value instanceof AttributeSet)
                    ((AttributeSet) value).deleted(context);
            }
        }

        private synchronized Object[][] handlers()
        {
            return m_handlers.toArray(new Object[0][]);
        }
    }

    static class Delta implements IDeltaAttributeSet
    {
        final LinkedHashMap<String, Object> m_new = new LinkedHashMap<String, Object>();
        final LinkedHashMap<String, Object> m_modified = new LinkedHashMap<String, Object>();
        // name -> the value it had
        final LinkedHashMap<String, Object> m_deleted = new LinkedHashMap<String, Object>();

        public String[] getNewAttributesNames()
        {
            return m_new.keySet().toArray(new String[0]);
        }

        public String[] getModifiedAttributesNames()
        {
            return m_modified.keySet().toArray(new String[0]);
        }

        public String[] getDeletedAttributesNames()
        {
            return m_deleted.keySet().toArray(new String[0]);
        }

        public Object getNewValue(String name) throws NotModifiedAttException
        {
            if (m_modified.containsKey(name))
                return m_modified.get(name);
            if (m_new.containsKey(name))
                return m_new.get(name);
            throw new NotModifiedAttException(name);
        }
    }

    /** A modified element, as the component hears of it. */
    static class DeltaElement implements IDeltaElement
    {
        private ConfigElement m_element;
        private Delta m_delta;

        DeltaElement(ConfigElement element, Delta delta)
        {
            m_element = element;
            m_delta = delta;
        }

        public IDeltaAttributeSet getDeltaAttributes()
        {
            return m_delta;
        }

        public IElementIdentity getIdentity()
        {
            return m_element;
        }

        public IAttributeSet getAttributes()
        {
            return m_element.getAttributes();
        }

        public Object getAttribute(AttributeName name)
        {
            return m_element.getAttribute(name);
        }
    }

    static class Change implements IElementChange
    {
        private int m_type;
        private Object m_element;

        Change(int type, Object element)
        {
            m_type = type;
            m_element = element;
        }

        public int getChangeType()
        {
            return m_type;
        }

        public Object getElement()
        {
            return m_element;
        }
    }

    static class AttributeList implements IAttributeList
    {
        private ArrayList m_items;

        AttributeList(String[] items)
        {
            m_items = new ArrayList(Arrays.asList(items));
        }

        public ArrayList getItems()
        {
            return m_items;
        }

        public boolean equals(Object o)
        {
            return o instanceof AttributeList && ((AttributeList) o).m_items.equals(m_items);
        }

        public int hashCode()
        {
            return m_items.hashCode();
        }
    }
}
