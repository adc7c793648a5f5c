package progress.message.net.http.client.tunnel;

/**
 * The HTTP proxy an outbound connection goes through.
 */
public interface IHttpProxyConfig
{
    public String getHost();

    public int getPort();
}
