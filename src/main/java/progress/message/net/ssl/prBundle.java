package progress.message.net.ssl;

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
        {"LDAP_CONFIG_ERROR_NO_USER_PASSWORD", new TranslatableString("Simple authentication needs a user name and a password for the LDAP server ", "LDAPCRLStore", 60.0, "", true)},
        {"LDAP_SERVER_INFO_CONNECTING", new TranslatableString("Connecting to the LDAP server ", "LDAPCRLStore", 40.0, "", true)},
        {"LDAP_SERVER_INFO_CONNECT_ERROR", new TranslatableString("Cannot connect to the LDAP server ", "LDAPCRLStore", 40.0, "", true)},
        {"LDAP_SERVERS_UNREACHABLE_ERROR", new TranslatableString("None of the LDAP servers that hold the CRLs can be reached", "LDAPCRLStore", 60.0, "", true)},
        {"CRL_UPDATE_FAILED", new TranslatableString("Cannot obtain the CRL from ", "CRLCache", 40.0, "", true)},
        {"CERTIFICATE_REVOKED", new TranslatableString("The certificate is revoked: ", "ProgressSslSocketFactory", 40.0, "", true)}
    };
}
