package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IBrowseToken;
import com.bradetec.mq.common.runtime.IMessageHeaderToken;

/**
 * Makes and reads the tokens of management's browsers and of the messages
 * they get.
 */
public final class RuntimeDataFactory
{
    private RuntimeDataFactory()
    {
    }

    /** The token of the browser of the client clientId, named name. */
    public static IBrowseToken createBrowseToken(long clientId, String name)
    {
        return new BrowseToken(clientId, name);
    }

    public static long getBrowseTokenClientId(IBrowseToken token)
    {
        return ((BrowseToken) token).m_clientId;
    }

    /** The client of the browser that got the message. */
    public static long getMHTClientId(IMessageHeaderToken token)
    {
        return ((MessageHeaderToken) token).m_clientId;
    }

    public static String getMHTJMSMessageID(IMessageHeaderToken token)
    {
        return ((MessageHeaderToken) token).m_jmsMessageID;
    }

    private static final class BrowseToken implements IBrowseToken
    {
        final long m_clientId;
        final String m_name;

        BrowseToken(long clientId, String name)
        {
            m_clientId = clientId;
            m_name = name;
        }

        public String toString()
        {
            return m_name;
        }
    }

    private static final class MessageHeaderToken implements IMessageHeaderToken
    {
        long m_clientId;
        String m_jmsMessageID;
    }
}
