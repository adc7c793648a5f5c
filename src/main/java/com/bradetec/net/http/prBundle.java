/*
 * Supplies this package's texts, by key, to prAccessor. Both property texts end in ": " because
 * their exceptions append the setting's name or detail. DirectHttpHandlerFactory fills NO_REPLY's
 * {0} with ContentReplyTimeout through prMessageFormat.
 */
package com.bradetec.net.http;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources
{
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each key here must match the one its caller passes to prAccessor.getString.
     */
    private static final Object[][] contents =
    {
        {"PROPERTY_MISSING", new TranslatableString("Setting missing: ", "PropertyMissingException", 40.0, "", true)},
        {"PROPERTY_BAD_VALUE", new TranslatableString("Bad setting: ", "PropertyBadValueException", 40.0, "", true)},
        {"NO_REPLY", new TranslatableString("No message within {0} seconds", "DirectHttpHandlerFactory", 40.0, "", true)},
        {"SEND_FAILED", new TranslatableString("A message for the node {0} was not sent by HTTP: {1}", "RemoteBrokerHelper", 40.0, "", true)}
    };
}
