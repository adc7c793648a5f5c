/*
 * Resource bundle of messages keyed STR001 to STR004, served by getContents from one static table
 * shared by every instance; each entry is a TranslatableString holding the English text and the
 * name HttpClientSocket.
 */
package progress.message.net.https.client.tunnel;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle
 extends ProgressResources
{
    double  versionNumber = 1.0;
    Locale  theLocale;

    public Object[][] getContents()
    {
        // Returns the shared array itself, so a caller that changes it changes it for all
        // instances.
        return contents;
    }

    private static final Object[][] contents =
    {
        {"STR001", new TranslatableString("Invalid broker response.", "HttpClientSocket", 76.0, "", true)},
        {"STR002", new TranslatableString("Location already set!", "HttpClientSocket", 52.0, "", true)},
        {"STR003", new TranslatableString("Socket has been closed", "HttpClientSocket", 71.0, "", true)},
        {"STR004", new TranslatableString("Already connected!", "HttpClientSocket", 30.0, "", true)}
    };
}
