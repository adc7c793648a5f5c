package progress.message.broker.gs;

import java.util.Vector;

/**
 * A propagation rule: the topic it covers (with wildcards) and the routing
 * nodes that the subscriptions to it go to.
 */
public interface IGSPropagationRule
{
    public String getTopic();

    /** The node names; for a rule to all nodes, every configured routing node. */
    public Vector getToNodeList();
}
