/*
 * Maps a transport protocol name to a numeric type, and a type to a factory for that transport,
 * which then makes listening and connecting sockets. getType gives the number that getFactory
 * takes, so a scheme goes from name to type to factory, and each getFactory call creates a new
 * factory instance.
 */
package progress.message.net;

import java.io.IOException;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.net.https.ProgressHttpsSocketFactory;
import progress.message.net.mqtt.ProgressMqttSocketFactory;
import progress.message.net.mqtt.ProgressMqttsSocketFactory;
import progress.message.net.ssl.ProgressSslSocketFactory;
import progress.message.net.tcp.ProgressTcpSocketFactory;

/**
 * Makes the sockets of one transport protocol. getType names the protocol
 * of an acceptor's or URL's scheme and getFactory gives its factory.
 */
public abstract class ProgressSocketFactory
{
    /**
     * Each type constant equals the index of its name in PROTOCOLS, which lets getType return the
     * index directly.
     */
    public static final int TCP = 1;
    public static final int SSL = 2;
    public static final int MQTT = 3;
    public static final int MQTTS = 4;
    public static final int HTTPS = 5;

    /**
     * Index 0 is unused so that no protocol gets type 0; getType starts its search at 1.
     */
    private static final String[] PROTOCOLS = {null, "tcp", "ssl", "mqtt", "mqtts", "https"};

    /**
     * @exception ESocketConfigException if the protocol is not known
     */
    public static int getType(String protocol) throws ESocketConfigException
    {
        for (int i = 1; i < PROTOCOLS.length; i++)
        {
            // Compares ignoring case, so "SSL" and "ssl" both give 2; a null protocol matches no
            // entry and ends in the exception.
            if (PROTOCOLS[i].equalsIgnoreCase(protocol))
                return i;
        }
        throw new ESocketConfigException("Unknown protocol: " + protocol);
    }

    public static ProgressSocketFactory getFactory(int type) throws ESocketConfigException
    {
        // A type outside 1 to 5, such as 0, falls to default and throws rather than returning
        // null.
        switch (type)
        {
            case TCP:
                return new ProgressTcpSocketFactory();
            case SSL:
                return new ProgressSslSocketFactory();
            case MQTT:
                return new ProgressMqttSocketFactory();
            case MQTTS:
                return new ProgressMqttsSocketFactory();
            case HTTPS:
                return new ProgressHttpsSocketFactory();
            default:
                throw new ESocketConfigException("Unknown protocol type: " + type);
        }
    }

    /**
     * A listening socket on port, on bindAddr or every address if it is null.
     */
    public abstract ProgressServerSocket createProgressServerSocket(Principal requestor, int port, int backlog,
                                                                    ProgressInetAddress bindAddr, Properties properties)
        throws IOException;

    public abstract ProgressSocket createProgressSocket(Principal requestor, String hostAddress, int port,
                                                        Object targetEndPointID, IHttpProxyConfig pConfig)
        throws IOException;
}
