/*
 * Stand-in for an outside debugging library (outside code): trace output,
 * to standard error.
 */
package com.bradetec.util.debug;

public final class Debug
{
    private Debug()
    {
    }

    public static void trace(String msg)
    {
        System.err.println(msg);
    }
}
