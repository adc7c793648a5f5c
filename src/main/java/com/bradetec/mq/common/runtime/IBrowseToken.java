package com.bradetec.mq.common.runtime;

/**
 * Names a browser that management opened (RuntimeDataFactory).
 */
public interface IBrowseToken
{
}
