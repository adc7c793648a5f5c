/*
 * Stand-in for the management container (outside code): an attribute that a
 * change did not add or modify.
 */
package com.bradetec.mf.common.config;

public class NotModifiedAttException extends Exception
{
    public NotModifiedAttException()
    {
    }

    public NotModifiedAttException(String name)
    {
        super(name);
    }
}
