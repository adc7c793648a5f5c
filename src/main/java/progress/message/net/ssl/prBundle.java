/*
 * Maps message keys to the English texts, as TranslatableString, that prAccessor looks up through
 * getContents. Texts that end with a space or a colon expect the caller to append a detail, as
 * CERTIFICATE_REVOKED does with the subject. Texts with {0} and {1} are filled by prMessageFormat;
 * for example, NO_SSL_IMPL takes the class name and the exception.
 */
package progress.message.net.ssl;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources
{
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row pairs a key with its text; a key missing here cannot be found by prAccessor.
     */
    private static final Object[][] contents =
    {
        {"LDAP_CONFIG_ERROR_NO_USER_PASSWORD", new TranslatableString("Simple authentication needs a user name and a password for the LDAP server ", "LDAPCRLStore", 60.0, "", true)},
        {"LDAP_SERVER_INFO_CONNECTING", new TranslatableString("Connecting to the LDAP server ", "LDAPCRLStore", 40.0, "", true)},
        {"LDAP_SERVER_INFO_CONNECT_ERROR", new TranslatableString("Cannot connect to the LDAP server ", "LDAPCRLStore", 40.0, "", true)},
        {"LDAP_SERVERS_UNREACHABLE_ERROR", new TranslatableString("None of the LDAP servers that hold the CRLs can be reached", "LDAPCRLStore", 60.0, "", true)},
        {"CRL_UPDATE_FAILED", new TranslatableString("Cannot obtain the CRL from ", "CRLCache", 40.0, "", true)},
        {"CERTIFICATE_REVOKED", new TranslatableString("The certificate is revoked: ", "ProgressSslSocketFactory", 40.0, "", true)},
        {"TLS_SETUP_FAILED", new TranslatableString("Unable to set up TLS from key store {0}: {1}", "JSSEConfigManager", 40.0, "", true)},
        {"NO_SSL_IMPL", new TranslatableString("Cannot use the TLS implementation {0}: {1}", "ProgressSslSocketFactory", 40.0, "", true)},
        {"INVALID_CRL_STORE", new TranslatableString("Invalid CRL store settings: {0}", "ProgressSslSocketFactory", 40.0, "", true)}
    };
}
