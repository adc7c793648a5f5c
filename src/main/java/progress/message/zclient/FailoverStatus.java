package progress.message.zclient;

/**
 * The states a fault tolerant broker reports to its clients. Each value is
 * the index of its name in BrokerStatus.State.
 */
public interface FailoverStatus
{
    public final static int UNKNOWN = 0;
    public final static int STANDALONE = 1;
    public final static int ACTIVE = 2;
    public final static int ACTIVE_SYNC = 3;
    public final static int WAITING = 4;
    public final static int STANDBY_SYNC = 5;
    public final static int STANDBY = 6;
}
