package progress.message.net.https;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import progress.message.net.https.client.HTTPSURLConnection;

/**
 * The handler of the https URLs of the HTTPS tunnel: their connections are
 * HTTPSURLConnections.
 */
public class Handler extends URLStreamHandler
{
    protected URLConnection openConnection(URL url)
    {
        return new HTTPSURLConnection(url);
    }

    protected int getDefaultPort()
    {
        return 443;
    }
}
