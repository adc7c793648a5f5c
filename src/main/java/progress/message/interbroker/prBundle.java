/*
 * Holds the package's log texts by key, which prAccessor.getString looks up;
 * prMessageFormat.format fills their {0} and {1} slots with broker and collective names.
 */
package progress.message.interbroker;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources
{
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys must match the strings passed to prAccessor.getString, such as JOINED in
     * Neighbors.processAddGroup and NEIGHBOR_LOST in Neighbor.dropped.
     */
    private static final Object[][] contents =
    {
        {"JOINED", new TranslatableString("Broker {0} is a member of collective {1}", "Neighbors", 40.0, "", true)},
        {"MEMBER_REMOVED", new TranslatableString("Broker {0} left the collective", "IBConfigBeanCache", 40.0, "", true)},
        {"NEIGHBOR_CONNECTED", new TranslatableString("Neighbor {0} of collective {1} connected", "Interbroker", 40.0, "", true)},
        {"NEIGHBOR_LOST", new TranslatableString("Connection to neighbor {0} lost", "Neighbor", 40.0, "", true)}
    };
}
