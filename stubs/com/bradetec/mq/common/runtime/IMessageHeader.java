/*
 * Stand-in for the management container (outside code): the header of a
 * message that a management browser got (RuntimeDataFactory).
 */
package com.bradetec.mq.common.runtime;

public interface IMessageHeader
{
    public String getJMSMessageID();

    public int getPriority();

    /** Its size in bytes. */
    public int getSize();
}
