/*
 * Stand-in for the management container (outside code): a durable
 * subscription operation refused, with its code.
 */
package com.bradetec.mq.common.runtime;

import com.bradetec.mf.common.MFException;

public class MFDurableOperationException extends MFException
{
    private final int m_errorCode;

    public MFDurableOperationException(int errorCode, String msg)
    {
        super(msg);
        m_errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return m_errorCode;
    }
}
