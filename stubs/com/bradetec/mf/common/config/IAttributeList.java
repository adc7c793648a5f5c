/*
 * Stand-in for the management container (outside code): an attribute whose
 * value is a list.
 */
package com.bradetec.mf.common.config;

import java.util.ArrayList;

public interface IAttributeList
{
    public ArrayList getItems();
}
