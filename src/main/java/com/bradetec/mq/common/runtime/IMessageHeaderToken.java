package com.bradetec.mq.common.runtime;

/**
 * Names a message that a management browser got (RuntimeDataFactory).
 */
public interface IMessageHeaderToken
{
}
