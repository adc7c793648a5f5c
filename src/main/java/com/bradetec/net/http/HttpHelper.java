package com.bradetec.net.http;

import com.bradetec.mf.container.Stores;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.direct.DirectHttpInRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.JMSException;

import progress.message.msg.IMgram;

/**
 * The URLs of the HTTP transport and their lookups: JNDI names
 * (jndi://name), the container's destinations (container://name, the JNDI
 * entry of that name) and files (containerfs://path, in the container's
 * file store); and the conversions that requests and responses share.
 */
public final class HttpHelper
{
    /** Whether a TransportBinding policy checks the TLS cipher suite against its algorithm suite. */
    public static final boolean ENABLE_TRANSPORTBINDING_SUITE_CHECKING = true;

    private static final String JNDI = "jndi://";
    private static final String CONTAINER = "container://";
    private static final String CONTAINER_FILE = "containerfs://";

    /** The message types whose content goes as it is, as text, and as XML text. */
    static final String BYTES = "BYTES";
    static final String TEXT = "TEXT";
    static final String XML = "XML";

    private HttpHelper()
    {
    }

    private static boolean hasScheme(String url, String scheme)
    {
        return url != null && url.regionMatches(true, 0, scheme, 0, scheme.length());
    }

    public static boolean isJndi(String url)
    {
        return hasScheme(url, JNDI);
    }

    public static boolean isSonic(String url)
    {
        return hasScheme(url, CONTAINER);
    }

    public static boolean isSonicfs(String url)
    {
        return hasScheme(url, CONTAINER_FILE);
    }

    public static boolean isHttps(String url)
    {
        return hasScheme(url, "https://");
    }

    /** The JNDI URL of a container destination URL. */
    public static String sonicToJndiEntry(String url)
    {
        return JNDI + url.substring(CONTAINER.length());
    }

    /**
     * url followed by what requestPath has beyond the entry's path: the
     * entry /files, url containerfs://docs and the path /files/a.txt give
     * containerfs://docs/a.txt.
     */
    public static String applySuffix(String entryName, String url, String requestPath)
    {
        return requestPath.startsWith(entryName) ? url + requestPath.substring(entryName.length()) : url;
    }

    /**
     * The destination the JNDI URL names, or null if none is bound to it.
     *
     * @param request the request it is looked up for
     */
    public static Destination jndiDestinationLookup(DirectHttpInRequest request, String url) throws JMSException
    {
        return Stores.lookup(BrokerComponent.getComponentContext(), url.substring(JNDI.length()));
    }

    /** The content of the file that the container file URL names. */
    public static InputStream getSonicfsFile(String url) throws IOException
    {
        return Stores.openFile(BrokerComponent.getComponentContext(), url.substring(CONTAINER_FILE.length()));
    }

    /**
     * The type of m's content: BYTES for a message of bytes or of the client
     * library (no body type), TEXT or XML; null for none or another.
     */
    static String getMessageType(IMgram m)
    {
        switch (m.getSidebandData().getBodyType())
        {
            case 0:
            case progress.message.jclient.Message.BYTES:
                return BYTES;
            case progress.message.jclient.Message.TEXT:
                return TEXT;
            case progress.message.jclient.Message.XML:
                return XML;
            default:
                return null;
        }
    }

    /** The Content-Type of m's content: its property, else the one of its type. */
    static String getContentType(IMgram m, String type)
    {
        Object contentType = m.getSidebandData().getProperty("Content-Type");
        if (contentType != null)
            return String.valueOf(contentType);
        return TEXT.equals(type) ? "text/plain; charset=UTF-8" : XML.equals(type) ? "text/xml; charset=UTF-8" : "application/octet-stream";
    }

    /**
     * The properties of m that go as HTTP headers: all but its JMS header
     * fields and JMS properties (JMS...), the settings of the HTTP
     * transport (X-HTTP-...) and its Content-Type, which goes on its own.
     */
    static Hashtable getHeaders(IMgram m)
    {
        Hashtable headers = new Hashtable();
        Hashtable properties = m.getSidebandData().getProperties();
        for (Object key : properties.keySet())
        {
            String name = (String) key;
            if (!name.startsWith("JMS") && !name.regionMatches(true, 0, "X-HTTP-", 0, 7) && !name.equalsIgnoreCase("Content-Type"))
                headers.put(name, String.valueOf(properties.get(name)));
        }
        return headers;
    }
}
