/*
 * Makes the opaque tokens that management's browse calls hand out and later take back, and reads
 * their fields out again by casting to the private classes behind them. It also wraps raw message
 * bytes, a durable header and the listing values of a durable subscription in the runtime
 * interfaces. No instance is made, and every member is static.
 */
package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IBrowseToken;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.common.runtime.IMessage;
import com.bradetec.mq.common.runtime.IMessageHeader;
import com.bradetec.mq.common.runtime.IMessageHeaderToken;

import progress.message.broker.durable.IDurableHeaderInfo;

/**
 * Makes and reads the tokens of management's browsers and of the messages
 * they get.
 */
public final class RuntimeDataFactory
{
    /**
     * The constructor is private so that no instance is made; the class only holds static methods.
     */
    private RuntimeDataFactory()
    {
    }

    /** The token of the browser of the client clientId, named name. */
    public static IBrowseToken createBrowseToken(long clientId, String name)
    {
        return new BrowseToken(clientId, name);
    }

    /**
     * Accepts only tokens made by createBrowseToken; any other IBrowseToken implementation throws
     * ClassCastException at the cast.
     */
    public static long getBrowseTokenClientId(IBrowseToken token)
    {
        return ((BrowseToken) token).m_clientId;
    }

    /** The name its browser was reserved under. */
    public static String getBrowseTokenTracking(IBrowseToken token)
    {
        return ((BrowseToken) token).m_name;
    }

    /**
     * The token of the message jmsMessageID (without "ID:") of the durable
     * subscription clientId, published on originationBroker (null: any).
     */
    public static IMessageHeaderToken createMessageHeaderToken(String jmsMessageID, long clientId, String originationBroker)
    {
        // The fields are set one by one after a no-argument construction, and none is checked, so
        // a null jmsMessageID or originationBroker is stored as given.
        MessageHeaderToken token = new MessageHeaderToken();
        token.m_jmsMessageID = jmsMessageID;
        token.m_clientId = clientId;
        token.m_originationBroker = originationBroker;
        return token;
    }

    /**
     * Returns null when the token was made with a null originationBroker, which
     * createMessageHeaderToken takes to mean any broker.
     */
    public static String getMHTOriginationBroker(IMessageHeaderToken token)
    {
        return ((MessageHeaderToken) token).m_originationBroker;
    }

    public static IMessage createBrowseMessage(final byte[] bytes)
    {
        // The array is handed back as given, not copied, so a later change to it by either side
        // shows through getBytes.
        return new IMessage()
        {
            public byte[] getBytes()
            {
                return bytes;
            }
        };
    }

    /** The header of info, or null for none. */
    public static IMessageHeader createMessageHeaderFromDurableHeader(final IDurableHeaderInfo info)
    {
        // Each getter reads info when it is called rather than copying its values at creation, so
        // the header reports what info holds at the time of each call.
        return info == null ? null : new IMessageHeader()
        {
            public String getJMSMessageID()
            {
                return info.getJMSMessageID();
            }

            public int getPriority()
            {
                return info.getPriority();
            }

            public int getSize()
            {
                return info.getSize();
            }
        };
    }

    /** A durable subscription, as management lists it. */
    public static IDurableSubscriptionData createDurableSubscriptionData(final String user, final String clientID, final String name,
                                                                         final boolean connectionConsumer, final String topic,
                                                                         final long count, final long size)
    {
        // Unlike the header wrapper, this one keeps the values passed in at creation, and each
        // later call returns those same values.
        return new IDurableSubscriptionData()
        {
            public String getUser()
            {
                return user;
            }

            public String getClientID()
            {
                return clientID;
            }

            public String getSubscriptionName()
            {
                return name;
            }

            public boolean isConnectionConsumer()
            {
                return connectionConsumer;
            }

            public String getTopic()
            {
                return topic;
            }

            public long getMessageCount()
            {
                return count;
            }

            public long getMessageSize()
            {
                return size;
            }
        };
    }

    /** The client of the browser that got the message. */
    public static long getMHTClientId(IMessageHeaderToken token)
    {
        // Like the other readers of message header tokens, this works only on tokens from
        // createMessageHeaderToken; any other throws ClassCastException.
        return ((MessageHeaderToken) token).m_clientId;
    }

    public static String getMHTJMSMessageID(IMessageHeaderToken token)
    {
        return ((MessageHeaderToken) token).m_jmsMessageID;
    }

    /**
     * Its fields are final and set only by the constructor, so a browse token never changes after
     * creation.
     */
    private static final class BrowseToken implements IBrowseToken
    {
        final long m_clientId;
        final String m_name;

        BrowseToken(long clientId, String name)
        {
            m_clientId = clientId;
            m_name = name;
        }

        /**
         * Prints the name alone, so browsers of two clients reserved under the same name print
         * alike.
         */
        public String toString()
        {
            return m_name;
        }
    }

    /**
     * The fields are package-private and not final so that createMessageHeaderToken can fill them
     * after constructing the token.
     */
    private static final class MessageHeaderToken implements IMessageHeaderToken
    {
        long m_clientId;
        String m_jmsMessageID;
        String m_originationBroker;
    }
}
