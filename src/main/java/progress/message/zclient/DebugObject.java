package progress.message.zclient;

import java.util.Date;

import progress.message.util.DebugState;

/**
 * Base of the objects that write debug output. An object debugs when
 * debugging is on (see DebugState) and it was given a debug name; objects
 * pass null as their name when DebugState.GLOBAL_DEBUG_ON is off.
 */
public class DebugObject
{
    public boolean DEBUG = false;

    /** Whether callback is called at the points that call it, as a debugging aid; it is not. */
    public boolean CALLBACK = false;

    protected int debugFlags = 0;

    private String m_debugName;

    /** An object without debug output. */
    public DebugObject()
    {
        this(null);
    }

    public DebugObject(String name)
    {
        debugName(name);
    }

    /**
     * Names this object in its debug output; a null name turns its debugging
     * off.
     */
    public void debugName(String name)
    {
        m_debugName = name;
        DEBUG = DebugState.GLOBAL_DEBUG_ON && name != null;
        debugFlags = DEBUG ? DebugState.DEBUG_FLAGS : 0;
    }

    public boolean getDebug()
    {
        return DEBUG;
    }

    /**
     * Whether any of the debug flags in mask is set for this object.
     */
    public boolean checkDebugFlags(int mask)
    {
        return (debugFlags & mask) != 0;
    }

    public void debug(String msg)
    {
        class_debug(m_debugName, msg);
    }

    /** Writes msg, then the stack trace of t. */
    public void debug(String msg, Throwable t)
    {
        debug(msg);
        t.printStackTrace();
    }

    /** Writes msg, as name's, while debugging is on. */
    public static void class_debug(String name, String msg)
    {
        if (DebugState.GLOBAL_DEBUG_ON)
            System.err.println(new Date() + " [" + Thread.currentThread().getName() + "] " + name + ": " + msg);
    }

    /** Called, with CALLBACK on, at the point name (id) with args; nothing here. */
    public void callback(String name, int id, Object[] args)
    {
    }
}
