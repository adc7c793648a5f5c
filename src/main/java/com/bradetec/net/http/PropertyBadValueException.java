package com.bradetec.net.http;

/**
 * A setting or header has a value that a message cannot take.
 */
public class PropertyBadValueException extends MessageHandlingException
{
    /**
     * @param detail what is wrong
     */
    public PropertyBadValueException(String detail)
    {
        super(prAccessor.getString("PROPERTY_BAD_VALUE") + detail);
    }
}
