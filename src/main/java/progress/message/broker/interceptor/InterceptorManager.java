/*
 * Stand-in for the bridge to an outside message interception product, which
 * is not to be had: it keeps the interception (LG) properties it is given
 * and logs each change; no advisor runs.
 */
package progress.message.broker.interceptor;

import java.util.HashMap;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.broker.prAccessor;
import progress.message.resources.prMessageFormat;

public final class InterceptorManager
{
    private static final HashMap<String, Object> s_properties = new HashMap<String, Object>();

    private InterceptorManager()
    {
    }

    /** The interception is enabled: the product's advisors would start here. */
    public static void initAgentAdvisors()
    {
        BrokerComponent.logMessage(prAccessor.getString("INTERCEPTION_ENABLED"), 3);
    }

    public static synchronized void updateLGDynamicProperty(String name, Object value)
    {
        s_properties.put(name, value);
        BrokerComponent.logMessage(prMessageFormat.format(prAccessor.getString("LG_PROPERTY_SET"), new Object[] {name, value}), 3);
    }

    /** The value last given to the property, or null. */
    public static synchronized Object getLGDynamicProperty(String name)
    {
        return s_properties.get(name);
    }
}
