package com.bradetec.net.http;

/**
 * A message's type has no conversion to or from an HTTP content.
 */
public class UnsupportedJMSMessageTypeException extends MessageHandlingException
{
    public UnsupportedJMSMessageTypeException(String message)
    {
        super(message);
    }
}
