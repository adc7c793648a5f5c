/*
 * Holds the texts of the security package's messages under their keys, each a TranslatableString;
 * prAccessor reads them.
 */
package progress.message.security;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources
{
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * UNKNOWN_EVENT_TYPE ends in a space because SecurityEvent.readEvent appends the type code to
     * it.
     */
    private static final Object[][] contents =
    {
        {"STR089", new TranslatableString("Invalid subject {0} in a new access control entry", "NewAclEntryEvent", 40.0, "", true)},
        {"STR142", new TranslatableString("Invalid subject {0} in a deleted access control entry", "DelAclEntryEvent", 40.0, "", true)},
        {"UNKNOWN_EVENT_TYPE", new TranslatableString("Unknown security event type ", "SecurityEvent", 40.0, "", true)}
    };
}
