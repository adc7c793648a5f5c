package com.bradetec.ws.axis;

import progress.message.zclient.DebugObject;

/**
 * The debug output of the web-service handlers and of their policy checks,
 * each written while debugging is on (DebugState).
 */
public final class DebugObjects
{
    private static final DebugObject s_handlerDebug = new DebugObject("WSHandler");
    private static final DebugObject s_policyDebug = new DebugObject("WSPolicy");

    private DebugObjects()
    {
    }

    public static DebugObject getHandlerDebug()
    {
        return s_handlerDebug;
    }

    public static DebugObject getPolicyDebug()
    {
        return s_policyDebug;
    }
}
