/*
 * Holds the texts of the broker component's messages, each under a key. prAccessor.getString looks
 * a key up through getText, and callers such as ConfigPropertiesPopulator fill the numbered
 * placeholders with prMessageFormat.format, in the order of their argument arrays.
 */
package com.bradetec.mq.components;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources
{
    /**
     * Returns the shared static table itself, not a copy, so a change to an entry affects every
     * later lookup.
     */
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * A key added here must match the string callers pass to prAccessor.getString, and its
     * placeholders must match their arrays: FLOW_TO_DISK_STARTED's {0} to {4} take connectID,
     * user, durableClientID, durableSubscriptionName and topic.
     */
    private static final Object[][] contents =
    {
        {"TRACE_FOLLOWS", new TranslatableString("Trace follows", "DurableOperationsHelper", 40.0, "", true)},
        {"BROKER_NOT_STARTED", new TranslatableString("The broker is not started", "BrokerComponent", 40.0, "", true)},
        {"BROKER_NOT_ACTIVE", new TranslatableString("The broker is not active", "BrokerComponent", 40.0, "", true)},
        {"NO_ACCEPTOR_CONFIG", new TranslatableString("No configuration for acceptor {0}", "ConfigPropertiesPopulator", 40.0, "", true)},
        {"NO_ACCEPTOR_URL", new TranslatableString("No ACCEPTOR_URL for acceptor {0}", "ConfigPropertiesPopulator", 40.0, "", true)},
        {"UNSUPPORTED_PROTOCOL", new TranslatableString("Unsupported acceptor protocol: {0}", "ConfigPropertiesPopulator", 40.0, "", true)},
        {"FLOW_TO_DISK_STARTED", new TranslatableString("Flow to disk started for connection \"{0}\", user \"{1}\", durable subscription \"{2}\" \"{3}\", topics \"{4}\"", "BrokerManagementNotificationsHelper", 40.0, "", true)},
        {"FLOW_TO_DISK_STOPPED", new TranslatableString("Flow to disk stopped for connection \"{0}\", user \"{1}\", durable subscription \"{2}\" \"{3}\", topics \"{4}\"", "BrokerManagementNotificationsHelper", 40.0, "", true)},
        {"QUEUE_CLEANUP_FINISHED", new TranslatableString("Queue cleanup took {0} messages to the dead message queue in {1} ms", "BrokerManagementNotificationsHelper", 40.0, "", true)},
        {"DYNAMIC_CLASS_LOADING_OF_AUTHENTICATION_SPI_FAILURE", new TranslatableString("The authentication SPI class loaded from its classpath is not an IAuthentication; it is loaded again through the broker's class loader", "ExternalDomainAuthSPIConfig", 40.0, "", true)}
    };
}
