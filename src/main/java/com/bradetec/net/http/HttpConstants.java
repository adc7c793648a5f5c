package com.bradetec.net.http;

import progress.message.zclient.DebugObject;

/**
 * The debug output of the HTTP transport.
 */
public final class HttpConstants
{
    private HttpConstants()
    {
    }

    /**
     * Writes msg while debugging is on (DebugState).
     *
     * @param level its detail; each is written
     */
    public static void DEBUG(String msg, int level)
    {
        DebugObject.class_debug("HTTP", msg);
    }
}
