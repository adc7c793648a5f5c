package com.bradetec.mq.components;

import progress.message.resources.prMessageFormat;

/**
 * Sends the broker's management notifications; each is logged through the
 * broker component.
 */
public final class BrokerManagementNotificationsHelper
{
    private static final int LEVEL_INFO = 3;

    private BrokerManagementNotificationsHelper()
    {
    }

    /**
     * Flow to disk started or stopped for a client: the messages past its
     * out queue's limit go to disk, or no longer do.
     *
     * @param topic the subjects it subscribes to, comma separated
     */
    public static void sendFlowToDiskNotification(String connectID, String user, String durableClientID,
                                                  String durableSubscriptionName, String topic, boolean started)
    {
        BrokerComponent.logMessage(prMessageFormat.format(prAccessor.getString(started ? "FLOW_TO_DISK_STARTED" : "FLOW_TO_DISK_STOPPED"),
                                                          new Object[] {connectID, user, durableClientID, durableSubscriptionName, topic}),
                                   LEVEL_INFO);
    }

    /**
     * A sweep of the queue cleanup thread took count messages to the dead
     * message queue in elapsed milliseconds.
     */
    public static void sendMessageQueueCleanupFinishedNotification(long count, long elapsed)
    {
        BrokerComponent.logMessage(prMessageFormat.format(prAccessor.getString("QUEUE_CLEANUP_FINISHED"), new Object[] {String.valueOf(count), String.valueOf(elapsed)}),
                                   LEVEL_INFO);
    }
}
