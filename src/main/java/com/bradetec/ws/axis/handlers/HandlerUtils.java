package com.bradetec.ws.axis.handlers;

import org.apache.axis.MessageContext;

/**
 * What the web-service handlers read of a message context.
 */
public final class HandlerUtils
{
    private HandlerUtils()
    {
    }

    /** The URL that an inbound message came to, on the service's side; null on the client's. */
    public static String evaluateInboundHandlerURL(MessageContext mc)
    {
        return mc.isClient() ? null : mc.getStrProp(MessageContext.TRANS_URL);
    }

    /** The URL that an outbound message goes to, on the client's side; null on the service's. */
    public static String evaluateOutboundTransportURL(MessageContext mc)
    {
        return mc.isClient() ? mc.getStrProp(MessageContext.TRANS_URL) : null;
    }
}
