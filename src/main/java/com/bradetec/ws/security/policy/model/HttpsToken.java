package com.bradetec.ws.security.policy.model;

/**
 * A policy's HttpsToken assertion: the transport is to be HTTPS.
 */
public class HttpsToken
{
}
