package progress.message.broker;

import java.util.Properties;

import progress.message.net.ESocketConfigException;

/**
 * An acceptor for clients over HTTP.
 */
public abstract class HTTPAcceptor extends Acceptor
{
    public HTTPAcceptor(String name, String url, String externalUrl, String protocol, boolean dynHostBinding,
                        String privateHost, String publicHost, Properties properties)
        throws ESocketConfigException
    {
        super(name, url, externalUrl, protocol, dynHostBinding, privateHost, publicHost, properties);
    }
}
