package com.bradetec.wsp;

/**
 * A web-service policy cannot be applied to a message.
 */
public class PolicyException extends Exception
{
    public PolicyException(String message)
    {
        super(message);
    }
}
