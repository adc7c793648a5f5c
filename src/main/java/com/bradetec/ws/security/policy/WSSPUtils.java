package com.bradetec.ws.security.policy;

/**
 * Matches of a policy's values.
 */
public final class WSSPUtils
{
    /** The match type of a value that is a regular expression; any other is matched as it is. */
    public static final String MATCH_REGEXP = "regexp";

    private WSSPUtils()
    {
    }

    /** Whether actual matches expected, as matchType says; a null actual matches nothing. */
    public static boolean match(String matchType, String expected, String actual)
    {
        if (actual == null)
            return false;
        return MATCH_REGEXP.equalsIgnoreCase(matchType) ? actual.matches(expected) : actual.equals(expected);
    }
}
