/*
 * Stand-in for the management container (outside code): a management call
 * to a broker that is not running, or not the active one of its pair.
 */
package com.bradetec.mq.common.runtime;

import com.bradetec.mf.common.MFException;

public class BrokerNotActiveException extends MFException
{
    public BrokerNotActiveException(String msg)
    {
        super(msg);
    }
}
