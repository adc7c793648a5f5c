/*
 * Stand-in for the management container (outside code): the exception its
 * management calls raise.
 */
package com.bradetec.mf.common;

public class MFException extends Exception
{
    public MFException()
    {
    }

    public MFException(String msg)
    {
        super(msg);
    }

    public void setLinkedException(Exception e)
    {
        initCause(e);
    }
}
