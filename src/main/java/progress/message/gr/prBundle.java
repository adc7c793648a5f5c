/*
 * Holds the texts of the routing log messages, each under a key that prAccessor looks up;
 * RouterManager, for example, formats the text under ROUTING_ACCEPTED with node, broker and back
 * URL filling {0}, {1} and {2}.
 */
package progress.message.gr;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources
{
    public Object[][] getContents()
    {
        // Returns the shared static table itself, not a copy.
        return contents;
    }

    /**
     * Each row pairs a key with its TranslatableString; prMessageFormat.format fills the text's
     * placeholders from its argument array by index, so a row's {n} must match the callers'
     * argument order.
     */
    private static final Object[][] contents =
    {
        {"DRA_NOT_SUPPORTED2", new TranslatableString("{0}: routing connection from node {1}, broker {2}, refused: routing is not enabled (ENABLE_ROUTING) and security is off", "ConvertToRouter", 40.0, "", true)},
        {"ROUTING_CONNECTED", new TranslatableString("Routing connection to node {0}, broker {1}, at {2}", "RemoteBroker", 40.0, "", true)},
        {"ROUTING_ACCEPTED", new TranslatableString("Routing connection from node {0}, broker {1}, back URL {2}", "RouterManager", 40.0, "", true)},
        {"ROUTING_DROPPED", new TranslatableString("Routing connection to node {0} dropped", "RemoteBroker", 40.0, "", true)},
        {"ROUTING_REFUSED", new TranslatableString("Node {0} at {1} refused the routing connection ({2})", "RemoteBroker", 40.0, "", true)},
        {"CHALLENGE_FAILED", new TranslatableString("Node {0} at {1} failed the routing challenge: the node passwords differ", "RemoteBroker", 40.0, "", true)},
        {"PENDING_REMOVED", new TranslatableString("{0} messages for node {1} went to the dead message queue", "RemoteBrokerHelper", 40.0, "", true)},
        {"SEND_REFUSED", new TranslatableString("Node {0} refused a message, which went to the dead message queue: {1}", "RemoteBrokerHelper", 40.0, "", true)}
    };
}
