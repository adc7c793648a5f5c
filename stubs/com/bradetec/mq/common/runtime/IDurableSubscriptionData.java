/*
 * Stand-in for the management container (outside code): a durable
 * subscription as management lists it (RuntimeDataFactory).
 */
package com.bradetec.mq.common.runtime;

public interface IDurableSubscriptionData
{
    public String getUser();

    public String getClientID();

    public String getSubscriptionName();

    public boolean isConnectionConsumer();

    public String getTopic();

    /** The messages waiting for it, -1 while they are being counted. */
    public long getMessageCount();

    /** Their size in bytes, -1 while they are being counted. */
    public long getMessageSize();
}
