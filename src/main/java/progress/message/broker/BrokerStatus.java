/*
 * Adds the startup and recovery state codes to the inherited failover codes, and maps each state
 * integer to its display name by list index.
 */
package progress.message.broker;

import java.util.Arrays;
import java.util.List;

import progress.message.zclient.FailoverStatus;

public interface BrokerStatus extends FailoverStatus
	{
    public final static int STARTUP         		= 7;
    public final static int RECOVERY         		= 8;
    public final static int RECOVERY_COMPLETE       = 9;
    
	/**
	 * Sizes the state manager's transition table and must stay one above the highest code, 9,
	 * matching the ten names in State.
	 */
	public final static int BROKER_STATUS_COUNT		= 10;
	
	//	Map state integer to value string
	public final static List<String> State = Arrays.asList(new String[]
		{
		"UNKNOWN",
		"STANDALONE",
		"ACTIVE",
		"ACTIVE SYNC",
		"WAITING",
		"STANDBY SYNC",
		"STANDBY",
		"STARTUP",
		"RECOVERY",
		"RECOVERY COMPLETE"
		});
	}
