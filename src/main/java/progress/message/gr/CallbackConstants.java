/*
 * Integer codes that name callback points: seven route save and delete codes (enqueued, then
 * before and after execution) and three remote broker event codes, numbered 0 through 9.
 */
package progress.message.gr;

public class CallbackConstants
{
    // RouteSaver Callbacks
    public static final int RouteSaver_ROUTE_SAVE_OP_ENQUEUED = 0;
    public static final int RouteSaver_ROUTE_DELETE_OP_ENQUEUED = 1;
    public static final int RouteSaver_ROUTES_SAVE_REPLICATION_OP_ENQUEUE = 2;
    public static final int RouteSaver_PRE_ROUTE_SAVE_OP_EXECUTE = 3;
    public static final int RouteSaver_POST_ROUTE_SAVE_OP_EXECUTE = 4;
    public static final int RouteSaver_PRE_ROUTE_DELETE_OP_EXECUTE = 5;
    public static final int RouteSaver_POST_ROUTE_DELETE_OP_EXECUTE = 6;

    // RemoteBroker Callbacks
    public static final int RemoteBroker_XONCE_MSG_RECEIVED = 7;
    /**
     * This group continues the numbering after the route saver codes, so no two codes in the class
     * share a value.
     */
    public static final int RemoteBroker_INDOUBT_MSG_RESTORED = 8;
    public static final int RemoteBroker_INDOUBT_RECONNECT = 9;
}
