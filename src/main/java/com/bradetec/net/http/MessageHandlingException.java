package com.bradetec.net.http;

/**
 * A message cannot be made of an HTTP request, or an HTTP request or
 * response of a message.
 */
public class MessageHandlingException extends Exception
{
    public MessageHandlingException(String message)
    {
        super(message);
    }
}
