package com.bradetec.ws.security;

import java.security.Principal;

/**
 * Authenticates the users of messages by their passwords.
 */
public abstract class PasswordTrustManager
{
    /** The user whom the name and password prove, or null. */
    public abstract Principal authenticate(String username, String password);

    /**
     * The user whom the password digest of a WS-Security username token,
     * with its nonce and creation time, proves, or null.
     */
    public abstract Principal authenticate(String username, String digest, String nonce, String createdTime);
}
