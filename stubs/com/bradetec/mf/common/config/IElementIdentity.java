/*
 * Stand-in for the management container (outside code): what names a
 * configuration element, and its kind (null if it has none).
 */
package com.bradetec.mf.common.config;

public interface IElementIdentity
{
    public String getName();

    public String getType();
}
