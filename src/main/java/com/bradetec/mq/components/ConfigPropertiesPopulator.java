package com.bradetec.mq.components;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;

import progress.message.broker.Acceptor;
import progress.message.broker.AcceptorHolder;
import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPSAcceptor;
import progress.message.broker.TCPAcceptor;
import progress.message.broker.mqtt.MqttAcceptor;
import progress.message.broker.mqtt.MqttSSLAcceptor;
import progress.message.net.ESocketConfigException;
import progress.message.resources.prMessageFormat;

/**
 * Builds the broker's parts from their configuration elements.
 */
public final class ConfigPropertiesPopulator
{
    private ConfigPropertiesPopulator()
    {
    }

    /**
     * Creates the acceptor that the configuration element configElementName
     * describes, named after it, and adds it to holder. The element's
     * ACCEPTOR_URL gives the protocol (tcp, http, https, mqtt or mqtts), host and port, and
     * ACCEPTOR_EXTERNAL_URL the URL clients beyond a proxy use; all its
     * attributes, such as the SSL_ settings of a TLS acceptor, become the
     * acceptor's properties.
     *
     * @param brokerElement not read here
     */
    public static Acceptor newAcceptor(IComponentContext context, AcceptorHolder holder, String configElementName,
                                       IElement brokerElement)
        throws ESocketConfigException
    {
        IElement element = context.getConfiguration(configElementName, false);
        if (element == null)
            throw new ESocketConfigException(prMessageFormat.format(prAccessor.getString("NO_ACCEPTOR_CONFIG"), new Object[] {configElementName}));
        IAttributeSet attrs = element.getAttributes();
        Properties props = new Properties();
        for (Iterator it = attrs.getAttributes().entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry e = (Map.Entry) it.next();
            if (e.getValue() instanceof String || e.getValue() instanceof Boolean)
                props.setProperty((String) e.getKey(), String.valueOf(e.getValue()));
        }
        String url = props.getProperty("ACCEPTOR_URL");
        if (url == null)
            throw new ESocketConfigException(prMessageFormat.format(prAccessor.getString("NO_ACCEPTOR_URL"), new Object[] {configElementName}));
        String external = props.getProperty("ACCEPTOR_EXTERNAL_URL");
        Acceptor acceptor;
        if (url.startsWith("tcp://"))
            acceptor = new TCPAcceptor(configElementName, url, external, false, null, null, props);
        else if (url.startsWith("http://"))
            acceptor = new HTTPAcceptor(configElementName, url, external, "http", false, null, null, props);
        else if (url.startsWith("https://"))
            acceptor = new HTTPSAcceptor(configElementName, url, external, "https", false, null, null, props);
        else if (url.startsWith("mqtt://"))
            acceptor = new MqttAcceptor(configElementName, url, external, false, null, null, props);
        else if (url.startsWith("mqtts://"))
            acceptor = new MqttSSLAcceptor(configElementName, url, external, false, null, null, props);
        else
            throw new ESocketConfigException(prMessageFormat.format(prAccessor.getString("UNSUPPORTED_PROTOCOL"), new Object[] {url}));
        holder.addAcceptor(acceptor);
        return acceptor;
    }
}
