package progress.message.broker;

/**
 * Keeps the broker's statistics; it counts nothing yet.
 */
public final class StatsManager
{
}
