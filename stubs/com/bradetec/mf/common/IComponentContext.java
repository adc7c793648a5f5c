/*
 * Stand-in for the management container that loads the broker component
 * (outside code): the component context, for logging and configuration only.
 */
package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IElement;

public interface IComponentContext
{
    /** The component's own configuration. */
    public IElement getConfiguration(boolean lateConfig);

    /** The configuration element of the given name, or null. */
    public IElement getConfiguration(String configID, boolean lateConfig);

    public void logMessage(String msg, int level);

    public void logMessage(Throwable t, int level);

    public void logMessage(String msg, Throwable t, int level);
}
