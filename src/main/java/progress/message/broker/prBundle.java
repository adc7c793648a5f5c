package progress.message.broker;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources
{
    public Object[][] getContents()
    {
        return contents;
    }

    private static final Object[][] contents =
    {
        {"NoInfo", new TranslatableString("No further information is available.", "EBrokerAborted", 40.0, "", true)},
        {"BROKER_STATE", new TranslatableString("Broker \"{0}\" state: {1}", "Broker", 30.0, "", true)},
        {"BROKER_STARTED", new TranslatableString("Broker \"{0}\" is running", "Broker", 30.0, "", true)},
        {"BROKER_STOPPED", new TranslatableString("Broker \"{0}\" stopped", "Broker", 30.0, "", true)},
        {"STATE_CHANGE_FAILED", new TranslatableString("Broker state change to {0} failed", "Broker", 40.0, "", true)}
    };
}
