/*
 * Supplies the broker package's display texts as rows of a key and a TranslatableString, which
 * getContents hands to the ProgressResources base; prAccessor in this package keeps one instance
 * and looks texts up by key through getText. Texts carry numbered placeholders {0}, {1} and so on,
 * and a key's callers must agree with its text on how many placeholders there are and in what
 * order. For example, BROKER_STATE takes a broker name as {0} and a state as {1}. Each key appears
 * once in the table.
 */
package progress.message.broker;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * The table is static, so every instance serves the same texts.
 */
public class prBundle extends ProgressResources
{
    /**
     * Returns the static array itself, not a copy, so a write into it changes the texts for every
     * instance and for every later lookup.
     */
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row pairs a key with a TranslatableString built from the text, a tag such as Broker or
     * AgentQueue, a number, and then the same empty string and true that every row has.
     * BROKER_STATE, BROKER_STARTED and BROKER_STOPPED carry 30.0, while every other row carries
     * 40.0; new rows should keep the same five-argument shape. Placeholder counts differ widely.
     * NoInfo has none, STARTING_QUEUE runs from {0} to {5}, and GS_REQUEST_FAILED runs from {0} to
     * {4}, so renumbering a text means changing every caller that supplies its arguments. STR220,
     * STR254 and STR255 have no placeholder and begin or end with a space, so any text built by
     * appending to them keeps that spacing. GLOBAL, LOCAL, EXCLUSIVE, SHARED, CLUSTERED and
     * NONCLUSTERED are short words or phrases under the AgentQueue tag.
     * MAX_DELIVERY_LIMIT_BROKER_DMQ_EXPLAIN writes its apostrophe doubled, which is the form a
     * MessageFormat pattern with placeholders needs for one literal apostrophe.
     */
    private static final Object[][] contents =
    {
        {"NoInfo", new TranslatableString("No further information is available.", "EBrokerAborted", 40.0, "", true)},
        {"BROKER_STATE", new TranslatableString("Broker \"{0}\" state: {1}", "Broker", 30.0, "", true)},
        {"BROKER_STARTED", new TranslatableString("Broker \"{0}\" is running", "Broker", 30.0, "", true)},
        {"BROKER_STOPPED", new TranslatableString("Broker \"{0}\" stopped", "Broker", 30.0, "", true)},
        {"STATE_CHANGE_FAILED", new TranslatableString("Broker state change to {0} failed", "Broker", 40.0, "", true)},
        {"ACCEPTING", new TranslatableString("Accepting connections on {0}", "AcceptorHolder", 40.0, "", true)},
        {"ACCEPTOR_FAILED", new TranslatableString("Cannot open the acceptor {0}", "AcceptorHolder", 40.0, "", true)},
        {"PUBLISH_DENIED", new TranslatableString("{0} may not publish on {1}", "AgentRegistrar", 40.0, "", true)},
        {"SUBSCRIBE_DENIED", new TranslatableString("{0} may not subscribe to {1}", "AgentRegistrar", 40.0, "", true)},
        {"GS_REJECTED", new TranslatableString("Node {0} (broker {1}) refused the global subscription to {2}", "GSManager", 40.0, "", true)},
        {"GS_REQUEST_FAILED", new TranslatableString("Global subscription request {0} on {1} failed at node {2} (broker {3}): {4}", "GSManager", 40.0, "", true)},
        {"INTERCEPTION_ENABLED", new TranslatableString("Message interception enabled", "InterceptorManager", 40.0, "", true)},
        {"LG_PROPERTY_SET", new TranslatableString("Message interception setting {0}: {1}", "InterceptorManager", 40.0, "", true)},
        {"NO_PROTOCOL_HANDLER", new TranslatableString("No handler for the protocol of acceptor {0}", "AcceptorHolder", 40.0, "", true)},
        {"INVALID_ACCEPTOR_URL", new TranslatableString("Invalid acceptor URL {0}: {1}", "Acceptor", 40.0, "", true)},
        {"HOST_AND_PORT_NEEDED", new TranslatableString("a host and port are needed", "Acceptor", 40.0, "", true)},
        {"UNKNOWN_ACCEPTOR_HOST", new TranslatableString("Unknown acceptor host {0}", "Acceptor", 40.0, "", true)},
        {"DURABLE_IN_USE", new TranslatableString("The durable subscription {0} is in use", "AgentRegistrar", 40.0, "", true)},
        {"DURABLE_OPERATION_2", new TranslatableString("The durable subscription is connected", "DurableManager", 40.0, "", true)},
        {"DURABLE_OPERATION_4", new TranslatableString("No such durable subscription", "DurableManager", 40.0, "", true)},
        {"DURABLE_OPERATION_5", new TranslatableString("No such durable subscription browser", "DurableManager", 40.0, "", true)},
        {"DURABLE_TRIM_STARTED", new TranslatableString("Trim of the durable subscription {0} to messages stored after {1} started", "DurableManager", 40.0, "", true)},
        {"DURABLE_TRIM_DONE", new TranslatableString("Trim of the durable subscription {0} done: {1} messages removed", "DurableManager", 40.0, "", true)},
        {"NO_DURABLE_MESSAGE", new TranslatableString("The durable subscription {0} holds no message {1}", "DurableManager", 40.0, "", true)},
        {"STR220", new TranslatableString("Failed to restore offloaded messages of ", "OffloadedMsgRestorer", 40.0, "", true)},
        {"STARTING_QUEUE", new TranslatableString("Starting queue {0}: {1}, {2}, {3}, save threshold {4} KB, maximum size {5} KB", "AgentQueue", 40.0, "", true)},
        {"GLOBAL", new TranslatableString("global", "AgentQueue", 40.0, "", true)},
        {"LOCAL", new TranslatableString("local", "AgentQueue", 40.0, "", true)},
        {"EXCLUSIVE", new TranslatableString("exclusive", "AgentQueue", 40.0, "", true)},
        {"SHARED", new TranslatableString("shared", "AgentQueue", 40.0, "", true)},
        {"CLUSTERED", new TranslatableString("clustered", "AgentQueue", 40.0, "", true)},
        {"NONCLUSTERED", new TranslatableString("not clustered", "AgentQueue", 40.0, "", true)},
        {"RESTORING_COUNT", new TranslatableString("Restoring {0} messages to queue {1}", "AgentQueue", 40.0, "", true)},
        {"MESSAGES_EXPIRED", new TranslatableString("{0} messages of queue {1} expired", "AgentQueue", 40.0, "", true)},
        {"RESTORED_COUNT", new TranslatableString("Restored {0} messages to queue {1}", "AgentQueue", 40.0, "", true)},
        {"MAX_DELIVERY_LIMIT_BROKER_DMQ_EXPLAIN", new TranslatableString("The message was delivered {0} times, the broker''s maximum delivery count, and not acknowledged", "QueueCleanupThread", 40.0, "", true)},
        {"UNKNOWN_QUEUE", new TranslatableString("There is no queue {0}", "AgentQueueProcessor", 40.0, "", true)},
        {"QUEUE_EXISTS", new TranslatableString("The queue {0} exists already", "AgentQueueProcessor", 40.0, "", true)},
        {"RECEIVER_REFUSED", new TranslatableString("The queue {0} takes no further receiver", "AgentQueueProcessor", 40.0, "", true)},
        {"STR254", new TranslatableString("Cannot open the error message file ", "ErrorFileWidget", 40.0, "", true)},
        {"STR255", new TranslatableString(" in the directory ", "ErrorFileWidget", 40.0, "", true)},
        {"ERROR_MSGS_READ", new TranslatableString("Read {0} error messages from {1}", "Broker", 40.0, "", true)},
        {"STR259", new TranslatableString("Cannot write a replicated transaction file; the broker stops", "TxnFileReplicationMgr", 40.0, "", true)},
        {"REPLICATION_CONNECTED", new TranslatableString("Replication connection {0} connected to {1}", "ReplicationChannel", 40.0, "", true)},
        {"REPLICATION_LOST", new TranslatableString("Replication connection {0} to {1} ended", "ReplicationChannel", 40.0, "", true)},
        {"REPLICATION_CHANNEL_WEIGHT", new TranslatableString("Replication connection {0}: WEIGHT {1}", "ReplicationChannel", 40.0, "", true)},
        {"REPLICATION_CHANNEL_PRIMARY_ADDR", new TranslatableString("Replication connection {0}: PRIMARY_ADDR {1}", "ReplicationChannel", 40.0, "", true)},
        {"REPLICATION_CHANNEL_BACKUP_ADDR", new TranslatableString("Replication connection {0}: BACKUP_ADDR {1}", "ReplicationChannel", 40.0, "", true)},
        {"REPLICATION_CHANNEL_DELETED", new TranslatableString("Replication connection {0} to {1} deleted", "ReplicationChannel", 40.0, "", true)},
        {"REPLICATION_STEP_DOWN", new TranslatableString("The peer is ACTIVE too and stays so, as {0} client connections were made to it while the two were apart and {1} to this broker (on a tie the primary stays): this broker drops its clients and syncs from the peer", "ReplicationManager", 40.0, "", true)},
        {"LOAD_BALANCER_FAILED", new TranslatableString("Cannot create the load balancer {0}", "LoadBalancingManager", 40.0, "", true)},
        {"LOAD_BALANCING_REDIRECT", new TranslatableString("Load balancing: client {0} goes to {1}", "LoadBalancingManager", 40.0, "", true)},
        {"LOAD_BALANCING_ARRIVED", new TranslatableString("Load balancing: client {0} was sent here ({1})", "LoadBalancingManager", 40.0, "", true)},
        {"LOAD_BALANCING_FAILED", new TranslatableString("Load balancing failed; client {0} stays here", "LoadBalancingManager", 40.0, "", true)}
    };
}
