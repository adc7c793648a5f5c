/*
 * Stand-in for the outside authentication service's interface (outside
 * code): an authentication SPI, a class the broker loads by name, configures
 * and initialises, then asks to authenticate each connecting user.
 */
package com.bradetec.security.pass.broker;

import java.security.cert.X509Certificate;
import java.util.HashMap;

import com.bradetec.security.pass.client.IPasswordUser;

public interface IAuthentication
{
    /** The attributes of the SPI's definition in the broker's configuration. */
    public void setConfigInfo(HashMap config);

    /**
     * @exception ConnectionException if the service cannot be reached
     */
    public void init() throws ConnectionException;

    /**
     * The user that the name and password, or the certificates, prove.
     *
     * @return null if they prove none
     */
    public IPasswordUser authenticate(String name, byte[] password, X509Certificate[] certificates);
}
