/*
 * Defines the integer replication states, their printable names, a description string, and the
 * translation from broker state codes to replication states. The name array is indexed by state
 * value, so the constants and the array entries must stay aligned.
 */
package progress.message.ft;

import progress.message.util.EAssertFailure;

/**
 * ReplicationState contains the list of replication states: STARTUP,
 * WAITING, STANDALONE, ACTIVE, STANDBY, ACTIVE_SYNC, STANDBY_SYNC and
 * OFFLINE.
 */
public class ReplicationState
{
    // note that ORDER MATTERS
    public static final int STARTUP          = 0;
    public static final int WAITING          = 1;
    public static final int STANDALONE       = 2;
    public static final int ACTIVE           = 3;
    public static final int STANDBY          = 4;
    public static final int ACTIVE_SYNC      = 5;
    public static final int STANDBY_SYNC     = 6;
    public static final int OFFLINE          = 7;

    /**
     * Index i holds the name of state i. getReplicationStateString indexes it directly, so any
     * value outside 0..7 throws ArrayIndexOutOfBoundsException.
     */
    static String[] s_replicationStateStrings =
         {"STARTUP",
          "WAITING",
          "STANDALONE",
          "ACTIVE",
          "STANDBY",
          "ACTIVE_SYNC",
          "STANDBY_SYNC",
          "OFFLINE"};

    public static final String DESCRIPTION_STRING = createInfoString();

    private static String createInfoString()
    {
        StringBuffer str = new StringBuffer();
        // The loop stops at STANDBY_SYNC, so OFFLINE is left out. The result is
        // "0=STARTUP,1=WAITING,...,6=STANDBY_SYNC" with no trailing comma.
        for (int i = 0; i <= STANDBY_SYNC; i++)
        {
            str.append(i).append("=");
            str.append(s_replicationStateStrings[i]);
            if (i < STANDBY_SYNC) str.append(",");
        }
        return str.toString();
    }

    /**
     * Translate broker state into replication state.
     */
    static int getReplicationStateFromBrokerState(int bsmState)
    {
        // Broker codes differ from replication values: broker 4 gives WAITING (1) and broker 6
        // gives STANDBY (4). No code maps to OFFLINE.
        switch (bsmState)
        {
          case 1:
            return STANDALONE;
          case 2:
            return ACTIVE;
          case 3:
            return ACTIVE_SYNC;
          case 4:
            return WAITING;
          case 5:
            return STANDBY_SYNC;
          case 6:
            return STANDBY;
          case 7:
            return STARTUP;
          default:
            break; // will throw an exception
        }
        // Any code outside 1..7, 0 included, fails here with EAssertFailure.
        throw new EAssertFailure("not a replication state");
   }

    public static String getReplicationStateString(int replicationState)
    {
        return s_replicationStateStrings[replicationState];
    }

    /**
     * Test whether the broker state passed in maps to a replication state.
     */
    static boolean isReplicationState(int bsmState)
    {
        // Accepts exactly the codes getReplicationStateFromBrokerState maps, so checking here
        // first avoids its assertion failure.
        switch (bsmState)
        {
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
            return true;
          default:
            break; // will return false;
        }
        return false;
    }
}
