package com.bradetec.ws.axis;

import progress.message.zclient.DebugObject;

/**
 * The debug output of the web-service handlers and of their policy checks,
 * each written while debugging is on (DebugState).
 */
public final class DebugObjects
{
    private static final DebugObject s_handlerDebug = new Debug("WSHandler");
    private static final DebugObject s_policyDebug = new Debug("WSPolicy");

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

    private static final class Debug extends DebugObject
    {
        Debug(String name)
        {
            super(name);
        }

        public void debug(String msg)
        {
            if (DEBUG)
                super.debug(msg);
        }
    }
}
