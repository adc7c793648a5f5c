package progress.message.util;

import java.net.MalformedURLException;
import java.net.URL;

import progress.message.zclient.ISubject;

/**
 * Destinations that are http or https URLs, which a routing connection of
 * HTTP type reaches.
 */
public final class DraDestUtil
{
    private DraDestUtil()
    {
    }

    public static boolean isHttpOrHttps(String destination)
    {
        return destination != null && (destination.regionMatches(true, 0, "http://", 0, 7) || destination.regionMatches(true, 0, "https://", 0, 8));
    }

    /** The host of the http or https URL destination, or null if it is none. */
    public static String getUrlHostName(String destination)
    {
        try
        {
            return isHttpOrHttps(destination) ? new URL(destination).getHost() : null;
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }

    /** The subject under which the security of the URL url of the node is set, or null if url is no http or https URL. */
    public static String httpUrlToSecSubject(String routingNodeName, String url)
    {
        return getUrlHostName(url) == null ? null : QueueUtil.queueNameToSecSubject(routingNodeName + "::" + url);
    }

    public static boolean isSubjectURL(ISubject subject)
    {
        return getUrlHostName(subject.getJMSName()) != null;
    }
}
