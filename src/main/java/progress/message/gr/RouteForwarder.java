package progress.message.gr;

/**
 * Forwards what the routing queue routes to the connections of the remote
 * brokers.
 */
public class RouteForwarder
{
}
