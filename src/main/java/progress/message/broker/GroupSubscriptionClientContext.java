package progress.message.broker;

/**
 * The client context of a group of subscribers across a cluster; this
 * broker joins no cluster.
 */
public final class GroupSubscriptionClientContext
{
    /** Whether a message keeps its publisher's id to limit its hops across the cluster. */
    public static boolean s_limitClusterHops = false;

    private GroupSubscriptionClientContext()
    {
    }
}
