/*
 * Stand-in for the management container (outside code): a whole message
 * that management got (RuntimeDataFactory).
 */
package com.bradetec.mq.common.runtime;

public interface IMessage
{
    /** The message as the client library's codec writes it (int length, then the message). */
    public byte[] getBytes();
}
