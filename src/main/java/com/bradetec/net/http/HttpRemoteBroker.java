package com.bradetec.net.http;

import progress.message.broker.IRemoteBroker;

/**
 * A remote broker reached over HTTP.
 */
public interface HttpRemoteBroker extends IRemoteBroker
{
    /** Whether its pending queue exists on the routing queue. */
    public void setPendingQueueExists(boolean exists);
}
