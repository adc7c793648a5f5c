package com.bradetec.net.http;

import javax.jms.JMSException;

/**
 * The destination of a request's message cannot be found.
 */
public class DestinationLookupException extends MessageHandlingException
{
    public DestinationLookupException(HttpInRequest request, JMSException cause)
    {
        super(request.getRequest().getRequestURI() + ": " + cause.getMessage());
        initCause(cause);
    }
}
