package progress.message.broker;

import java.io.File;
import java.util.Hashtable;

import com.bradetec.mq.components.BrokerComponent;

/**
 * The broker's settings. BrokerComponent fills them from the broker's
 * configuration at start; the others keep their defaults.
 */
public final class Config
{
    /** The broker's name. */
    public static String BROKER_NAME = "Broker1";

    /** Whether the broker is one of a fault tolerant (replicated) pair. */
    public static boolean REPLICATED = false;

    /** Whether it is the primary of its pair, not the backup. */
    public static boolean PRIMARY = true;

    /** The user id under which the broker connects to other brokers, and its password. */
    public static String BROKER_UID = "$BROKER$";
    public static String BROKER_PWD = "";

    /**
     * Milliseconds a broker waits for a neighbor of its collective to answer
     * a connect; with CLUSTER_PING_TIMEOUT above 0, the connection to a
     * neighbor pings each CLUSTER_BROKER_PING_INTERVAL milliseconds.
     */
    public static int CLUSTER_CONNECT_TIMEOUT = 10000;
    public static int CLUSTER_PING_TIMEOUT = 0;
    public static int CLUSTER_BROKER_PING_INTERVAL = 30000;

    /** Milliseconds a broker of a pair waits for its peer's answer to a connect. */
    public static long FT_CONNECT_TIMEOUT = 10000;

    /** The bytes of transactional messages the active replicates to the standby at a time. */
    public static int REPLICATION_CHUNK_SIZE = 64 * 1024;

    /** The directory of the transaction files, Txn<tid>, and the path of such a file but for its tid. */
    public static String TXN_FILE_PATH = "txn";
    public static String TXN_FILE_FULLPATH_PREFIX = TXN_FILE_PATH + File.separator + "Txn";

    /** Milliseconds a new connection has for its handshakes. */
    public static int BROKER_CONNECT_TIMEOUT = 30000;

    /** Bounds and initial sizes of a connection's read and write buffers, in bytes. */
    public static int MAX_SEND_IO_BUFFER_SIZE = 65536;
    public static int MIN_SEND_IO_BUFFER_SIZE = 1024;
    public static int INITIAL_SEND_IO_BUFFER_SIZE = 8192;
    public static int MAX_RCV_IO_BUFFER_SIZE = 65536;
    public static int MIN_RCV_IO_BUFFER_SIZE = 1024;
    public static int INITIAL_RCV_IO_BUFFER_SIZE = 8192;

    /** Milliseconds that closing an MQTT session's connection waits for deliveries under way. */
    public static int MQTT_DELIVERY_TIMEOUT = 5000;

    /** The directory of the recovery log and the message store; null for a new temporary one. */
    public static String DATA_DIR = null;

    /** How many stored messages a restore takes from the store at a time; 0 for 400. */
    public static int RESTORE_MSGS_COUNT = 400;

    /** The bytes a client's out queue holds before flow to disk or the publisher's hold sets in; 0 for no limit. */
    public static int OUT_QUEUE_SIZE = 1024 * 1024;

    /** Whether messages past a client's out queue limit go to disk instead of holding their publisher. */
    public static boolean FLOW_TO_DISK = false;

    /** The guaranteed messages sent to a client and not yet acknowledged. */
    public static final class GUAR_QUEUE
    {
        /** The bytes of them a client may have, and so the bytes a restore leaves in doubt. */
        public static int SIZE = 64 * 1024;

        private GUAR_QUEUE()
        {
        }
    }

    /** Whether clients must authenticate, and what they do is checked against the access control lists. */
    public static boolean ENABLE_SECURITY = false;

    /** Whether messages are protected by the session keys of the qualities of protection: this wire agrees none. */
    public static boolean ENABLE_QOPSECURITY = false;

    /** Whether the broker is one of a collective of brokers. */
    public static boolean ENABLE_INTERBROKER = false;

    /** Whether flow to disk notifies, and takes discardable messages too. */
    public static boolean FLOW_TO_DISK_NOTIFY = true;
    public static boolean FLOW_TO_DISK_DISCARDABLE = false;

    /** Whether restored messages are checked against the access control lists. */
    public static boolean ENABLE_ACL_CHECK_AT_RESTORE = false;

    /** Whether messages get the publisher's user name as JMSXUserID (only with security). */
    public static boolean SET_JMSXUSERID = false;

    /** Whether message interception is enabled. */
    public static boolean LG_ENABLE = false;

    /** The queues the settings name (QUEUES). */
    public static QueueHolder[] QUEUES = new QueueHolder[0];

    /** The maximum size and save threshold of a queue, in kilobytes, where its settings give none. */
    public static int QUEUE_MAX_SIZE = 1000;
    public static int QUEUE_SAVE_THRESHOLD = 1000;

    /**
     * The maximum size of the pending queue of a remote broker, and its
     * limits while that broker is disconnected or flow controlled, in
     * kilobytes.
     */
    public static int PENDING_MAX_QUEUE_SIZE = 10000;
    public static int DISCONNECTED_PENDING_SAVE_THRESHOLD = 1000;
    public static int DISCONNECTED_PENDING_MAX_QUEUE_SIZE = 10000;
    public static int FLOW_CONTROLLED_PENDING_SAVE_THRESHOLD = 1000;
    public static int FLOW_CONTROLLED_PENDING_MAX_QUEUE_SIZE = 10000;

    /**
     * The free bytes of a queue before the senders it holds are told of
     * them, and the bound that a notify size above the queue's maximum falls
     * back to.
     */
    public static int FLOW_CONTROL_NOTIFY_SIZE = 1024;
    public static int FLOW_CONTROL_DEFAULT_NOTIFY_SIZE = 0;

    /** The name of this broker's routing node. */
    public static String ROUTING_NODE_NAME = "Node1";

    /**
     * Whether, without security, the broker takes routing connections from
     * other nodes; with security, the routing ACLs decide.
     */
    public static boolean ENABLE_ROUTING = false;

    /**
     * Whether the broker balances the connects of the clients that ask for
     * it, its load balancing weight among its collective, and the classes of
     * the load balancers (ILoadBalancer), comma separated, that are asked in
     * that order instead of the default balancing; null for none.
     */
    public static boolean ENABLE_LOAD_BALANCING = false;
    public static int LOAD_BALANCING_WEIGHT = 1;
    public static String LOAD_BALANCERS = null;

    /** The name the broker gives itself in its messages. */
    public static final String PRODUCT_NAME = "Message broker";

    /** Whether the queues are swept for expired messages each QUEUE_CLEANUP_INTERVAL seconds. */
    public static boolean ENABLE_DYNAMIC_QUEUE_CLEANUP = false;
    public static int QUEUE_CLEANUP_INTERVAL = 60;

    /** Seconds between the message store's sweeps for expired messages; 0 for none. */
    public static int EXP_MSG_CLEAN_POLL_INTERVAL = 0;

    /** The deliveries of a queue message after which it goes to the dead message queue; 0 for no limit. */
    public static int BROKER_MAX_DELIVERY_COUNT = 0;

    /** The directory of the error message files, and their names, comma separated; null for none. */
    public static String ERROR_MSG_FILES_DIR = null;
    public static String ERROR_MSG_FILES = null;

    /** The subjects on which the broker echoes requests, and ends global transactions. */
    public static final String ECHO_SUBJECT = "$SYS.ECHO";
    public static final String END_GLOBAL_TRANSACTION_SUBJECT = "$SYS.END_GLOBAL_TRANSACTION";

    private Config()
    {
    }

    /** Adds the settings of the connections the broker opens itself: their buffer sizes. */
    public static void getConnectionProperties(Hashtable properties)
    {
        properties.put("INITIAL_SEND_IO_BUFFER_SIZE", INITIAL_SEND_IO_BUFFER_SIZE);
        properties.put("INITIAL_RCV_IO_BUFFER_SIZE", INITIAL_RCV_IO_BUFFER_SIZE);
    }

    /** Logs msg at level (1 severe, 2 warning, 3 information). */
    public static void logMessage(Throwable t, int level)
    {
        BrokerComponent.logMessage(t, level);
    }

    public static void logMessage(String msg, int level)
    {
        BrokerComponent.logMessage(msg, level);
    }
}
