/*
 * Stand-in for the outside authentication service's interface (outside
 * code): a user that the service authenticated.
 */
package com.bradetec.security.pass.client;

import java.security.Principal;

public interface IPasswordUser extends Principal
{
}
