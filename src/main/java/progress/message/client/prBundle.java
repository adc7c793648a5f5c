/*
 * Supplies the client package's display texts as rows of a key and a TranslatableString, which
 * getContents hands to the ProgressResources base; prAccessor in this package looks them up by key
 * through getText.
 */
package progress.message.client;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources
{
    /**
     * Returns the shared static array itself, not a copy, so a write into it changes what every
     * instance serves.
     */
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Most texts end with a colon and a space and hold no placeholder, so they end where a value
     * can be appended; UNSUPPORTED_MGRAM alone uses {0}. CLASSPATH_NOT_FOUND writes broker's with
     * one apostrophe and has no placeholder.
     */
    private static final Object[][] contents =
    {
        {"PARSER_INVALID_BOOLEAN_IDENT", new TranslatableString("Invalid Boolean identifier in message selector", "BooleanIdentifier", 40.0, "", true)},
        {"BAD_BROKER_URL", new TranslatableString("Not a broker URL of the form [tcp://]host:port: ", "BrokerURL", 40.0, "", true)},
        {"REQUEST_TIMED_OUT", new TranslatableString("No reply came within the timeout (ms): ", "Connection", 40.0, "", true)},
        {"UNSUPPORTED_MGRAM", new TranslatableString("Unsupported mgram version {0}", "MgramSerializer", 40.0, "", true)},
        {"CLASS_NOT_FOUND", new TranslatableString("class not found: ", "ExternalDomainAuthSPIConfig", 40.0, "", true)},
        {"CLASSPATH_NOT_FOUND", new TranslatableString("has no classpath; its class is loaded through the broker's class loader", "ExternalDomainAuthSPIConfig", 40.0, "", true)},
        {"CLASS_CAST_ERROR", new TranslatableString("class is not an IAuthentication: ", "ExternalDomainAuthSPIConfig", 40.0, "", true)},
        {"CANNOT_INST_CLASS", new TranslatableString("class cannot be instantiated: ", "ExternalDomainAuthSPIConfig", 40.0, "", true)},
        {"ACCESS_ERROR", new TranslatableString("class or its constructor is not accessible: ", "ExternalDomainAuthSPIConfig", 40.0, "", true)},
        {"SECURITY_ERROR", new TranslatableString("class may not be loaded: ", "ExternalDomainAuthSPIConfig", 40.0, "", true)},
        {"AUTH_SPI_EXCEPTION", new TranslatableString("The authentication service of the authentication SPI cannot be reached: ", "ExternalDomainAuthSPIConfig", 40.0, "", true)},
        {"LOAD_CLASS_FAILED", new TranslatableString("class failed to load: ", "ExternalDomainAuthSPIConfig", 40.0, "", true)}
    };
}
