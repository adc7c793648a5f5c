package com.bradetec.net.http;

/**
 * A setting or header that a message needs is not given.
 */
public class PropertyMissingException extends MessageHandlingException
{
    /**
     * @param name what is missing
     */
    public PropertyMissingException(String name)
    {
        super(prAccessor.getString("PROPERTY_MISSING") + name);
    }
}
