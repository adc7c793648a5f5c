/*
 * Supplies a fixed table of English message texts for the SSL classes, each looked up by a key
 * such as STR001. getContents hands the static table to the ProgressResources machinery, and each
 * TranslatableString pairs its text with a class name, a number, an empty string and a true flag.
 */
package progress.message.net.ssl.jsafe;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * prBundle.java
 * An implementation of ProgressResources that holds 
 * Translatable String resources for any Java class 
 * with the name 'jsafe<Some><xyz>".
 *
 */

public class prBundle extends ProgressResources {

    double versionNumber = 1.0;
    
    Locale theLocale;

    /**
     * getContents():
     *  @return  the static contents
     */
    public java.lang.Object[][] getContents() {
        // Returns the shared static array itself, not a copy, so every bundle instance sees the
        // same rows.
        return contents;
    }

    /**
     * Keys must stay unique even where texts repeat: STR001 and STR010 carry the same sentence for
     * the client and server controls, as do STR002 and STR003; texts with {0} and {1} take two
     * arguments in that order.
     */
    private static final Object[][] contents =  // the first String is the 'name' of the 
    		                                    // translatable String.
    		{{"STR001", new TranslatableString("No trusted CA certificate is specified.","jsafeSSLClientControl",77.0, "", true) }
            ,  {"STR002", new TranslatableString("Unable to load CA certificate {0}: {1}","jsafeSSLClientControl",71.0, "", true) }
            ,  {"STR003", new TranslatableString("Unable to load CA certificate {0}: {1}","jsafeSSLServerControl",71.0, "", true) }
            ,  {"STR004", new TranslatableString("Unable to install trust decider {0}: {1}","jsafeSSLClientControl",84.0, "", true) }
            ,  {"STR005", new TranslatableString("Failed to instantiate a SSL ServerSocket: unknown host ","jsafeSSLImpl",79.0, "", true) }
            ,  {"STR006", new TranslatableString("Failed to instantiate a SSL Socket: ","jsafeSSLImpl",60.0, "", true) }
            ,  {"STR007", new TranslatableString("Failed to instantiate a SSL ServerSocket: ","jsafeSSLImpl",70.0, "", true) }
            ,  {"STR008", new TranslatableString("Unable to set RSA server certificate or private key: ","jsafeSSLServerControl",77.0, "", true) }
            ,  {"STR009", new TranslatableString("RSA cipher-suites can not be used.","jsafeSSLServerControl",57.0, "", true) }
            ,  {"STR010", new TranslatableString("No trusted CA certificate is specified.","jsafeSSLServerControl",77.0, "", true) }
            };
}
