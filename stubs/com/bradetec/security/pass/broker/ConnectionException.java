/*
 * Stand-in for the outside authentication service's interface (outside
 * code): the service cannot be reached.
 */
package com.bradetec.security.pass.broker;

public class ConnectionException extends Exception
{
}
