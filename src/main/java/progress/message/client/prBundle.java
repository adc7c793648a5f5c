package progress.message.client;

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
        {"PARSER_INVALID_BOOLEAN_IDENT", new TranslatableString("Invalid Boolean identifier in message selector", "BooleanIdentifier", 40.0, "", true)},
        {"BAD_BROKER_URL", new TranslatableString("Not a broker URL of the form [tcp://]host:port: ", "BrokerURL", 40.0, "", true)},
        {"REQUEST_TIMED_OUT", new TranslatableString("No reply came within the timeout (ms): ", "Connection", 40.0, "", true)},
        {"UNSUPPORTED_MGRAM", new TranslatableString("Unsupported mgram version {0}", "MgramSerializer", 40.0, "", true)}
    };
}
