package com.bradetec.ws.security.processingresult;

/**
 * A username token that the security processing of a message found.
 */
public class SupportingTokenResult
{
    private final String m_username;

    public SupportingTokenResult(String username)
    {
        m_username = username;
    }

    public String getUsername()
    {
        return m_username;
    }
}
