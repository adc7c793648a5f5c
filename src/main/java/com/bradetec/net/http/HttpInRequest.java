package com.bradetec.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.servlet.http.HttpServletRequest;

import progress.message.jclient.DeliveryMode;
import progress.message.jclient.DestinationFactory;
import progress.message.jclient.Message;
import progress.message.jimpl.BytesMessage;
import progress.message.jimpl.Queue;
import progress.message.jimpl.TextMessage;
import progress.message.jimpl.XMLMessage;

/**
 * Makes the message of an HTTP request that came to a URL entry: its type,
 * header fields, properties (the request's headers, URL and method) and body,
 * each by a handle step.
 */
public class HttpInRequest
{
    /** The properties that tell the URL and the method of the request a message came with. */
    public static final String REQUEST_URL = "X-HTTP-RequestURL";
    public static final String REQUEST_METHOD = "X-HTTP-RequestMethod";

    /** The properties that ask for undelivered messages to be reported and kept, and where. */
    public static final String NOTIFY_UNDELIVERED = "JMS_notifyUndelivered";
    public static final String PRESERVE_UNDELIVERED = "JMS_preserveUndelivered";
    public static final String UNDELIVERED_DESTINATION_TYPE = "JMS_undeliveredDestinationType";
    public static final String UNDELIVERED_DESTINATION_NAME = "JMS_undeliveredDestinationName";

    /** The headers that are not properties: those of the connection, and the credentials. */
    private static final String[] NOT_COPIED = {"Authorization", "Connection", "Content-Length", "Host", "Transfer-Encoding"};

    private final HttpServletRequest m_request;

    /** The message, once createMessage made it. */
    protected Message m_message = null;

    /** The destination that the entry's URL names, once it is found. */
    protected Destination m_jmsDestination = null;

    public HttpInRequest(HttpServletRequest request)
    {
        m_request = request;
    }

    public HttpServletRequest getRequest()
    {
        return m_request;
    }

    public Destination getJMSDestination()
    {
        return m_jmsDestination;
    }

    public boolean isGet()
    {
        return "GET".equals(m_request.getMethod());
    }

    /**
     * The value of the request's header name, or null.
     *
     * @exception PropertyMissingException if there is none and required
     */
    public String getProperty(String name, boolean required) throws PropertyMissingException
    {
        String value = m_request.getHeader(name);
        if (value == null && required)
            throw new PropertyMissingException(name);
        return value;
    }

    /**
     * The message type that contentMaps gives the Content-Type contentType,
     * without its parameters; null if none.
     */
    protected String contentTypeToMessageType(String contentType, Hashtable contentMaps)
    {
        if (contentType == null)
            return null;
        int parameters = contentType.indexOf(';');
        return (String) contentMaps.get((parameters < 0 ? contentType : contentType.substring(0, parameters)).trim().toLowerCase());
    }

    /**
     * Makes the message of messageType (MESSAGE, BYTES, TEXT or XML; bytes if
     * null), with the request's header firstPropName, if any, as its first
     * property.
     *
     * @exception UnsupportedJMSMessageTypeException for another type
     */
    protected Message createMessage(String messageType, String firstPropName) throws MessageHandlingException, JMSException
    {
        if (messageType == null || messageType.equals(HttpHelper.BYTES))
            m_message = new BytesMessage();
        else if (messageType.equals(HttpHelper.TEXT))
            m_message = new TextMessage();
        else if (messageType.equals(HttpHelper.XML))
            m_message = new XMLMessage();
        else if (messageType.equals("MESSAGE"))
            m_message = new Message();
        else
            throw new UnsupportedJMSMessageTypeException(messageType);
        String firstPropValue = getProperty(firstPropName, false);
        if (firstPropValue != null)
            m_message.setStringProperty(firstPropName, firstPropValue);
        return m_message;
    }

    protected void handleDestination(Destination destination) throws JMSException
    {
        m_message.setJMSDestination(destination);
    }

    /** The destination is the queue, else the topic, of that name. */
    protected void handleDestination(String destinationQueue, String destinationTopic)
        throws PropertyMissingException, PropertyBadValueException, JMSException
    {
        handleDestination(destination(destinationQueue, destinationTopic));
    }

    private static Destination destination(String queue, String topic) throws JMSException
    {
        return queue != null ? new Queue(queue, true) : DestinationFactory.createTopic(topic);
    }

    /** Replies go to the queue, else the topic, of that name. */
    protected void handleReplyTo(String replyToQueue, String replyToTopic) throws PropertyBadValueException, JMSException
    {
        m_message.setJMSReplyTo(destination(replyToQueue, replyToTopic));
    }

    /**
     * @param mode PERSISTENT, NON_PERSISTENT or DISCARDABLE
     * @param name the setting that gives it
     */
    protected void handleDeliveryMode(String mode, String name) throws PropertyBadValueException, JMSException
    {
        if (mode.equalsIgnoreCase("PERSISTENT"))
            m_message.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
        else if (mode.equalsIgnoreCase("NON_PERSISTENT"))
            m_message.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
        else if (mode.equalsIgnoreCase("DISCARDABLE"))
            m_message.setJMSDeliveryMode(DeliveryMode.DISCARDABLE);
        else
            throw new PropertyBadValueException(name + "=" + mode);
    }

    /**
     * @param priority 0 to 9
     * @param name the setting that gives it
     */
    protected void handlePriority(int priority, String name) throws PropertyBadValueException
    {
        if (priority < 0 || priority > 9)
            throw new PropertyBadValueException(name + "=" + priority);
        m_message.setJMSPriority(priority);
    }

    /** @param timeToLive milliseconds; 0 for ever */
    protected void handleTimeToLive(long timeToLive)
    {
        m_message.setJMSExpiration(timeToLive > 0 ? System.currentTimeMillis() + timeToLive : 0);
    }

    /** @param type the JMSType, or null for none */
    protected void handleType(String type)
    {
        if (type != null)
            m_message.setJMSType(type);
    }

    /** @param notify null to leave it unset */
    protected void handleNotifyUndeliv(Boolean notify) throws JMSException
    {
        if (notify != null)
            m_message.setBooleanProperty(NOTIFY_UNDELIVERED, notify.booleanValue());
    }

    /** @param preserve null to leave it unset */
    protected void handlePreserveUndeliv(Boolean preserve) throws JMSException
    {
        if (preserve != null)
            m_message.setBooleanProperty(PRESERVE_UNDELIVERED, preserve.booleanValue());
    }

    /** Where an undelivered message is kept: a queue or topic (type), by name; both null for the default. */
    protected void handleDestinationUndeliv(String type, String name) throws JMSException
    {
        if (type != null)
            m_message.setStringProperty(UNDELIVERED_DESTINATION_TYPE, type);
        if (name != null)
            m_message.setStringProperty(UNDELIVERED_DESTINATION_NAME, name);
    }

    /** The request's headers become properties, but for NOT_COPIED. */
    protected void handleCopyAllProperties() throws JMSException
    {
        for (Enumeration names = m_request.getHeaderNames(); names.hasMoreElements(); )
        {
            String name = (String) names.nextElement();
            boolean copied = true;
            for (int i = 0; i < NOT_COPIED.length; i++)
                copied &= !NOT_COPIED[i].equalsIgnoreCase(name);
            if (copied)
                m_message.setStringProperty(name, m_request.getHeader(name));
        }
    }

    protected void handleRequestURL() throws JMSException
    {
        String query = m_request.getQueryString();
        m_message.setStringProperty(REQUEST_URL, m_request.getRequestURL() + (query == null ? "" : "?" + query));
    }

    protected void handleRequestMethod() throws JMSException
    {
        m_message.setStringProperty(REQUEST_METHOD, m_request.getMethod());
    }

    /**
     * The request's content becomes the body: of a text or XML message,
     * decoded by the request's character encoding (UTF-8 if it names none);
     * of a bytes message, as it is; a message without a body takes none.
     */
    protected void handleEncodedContent() throws IOException, JMSException
    {
        if (!(m_message instanceof TextMessage) && !(m_message instanceof BytesMessage))
            return;
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        m_request.getInputStream().transferTo(content);
        if (m_message instanceof BytesMessage)
        {
            ((BytesMessage) m_message).writeBytes(content.toByteArray());
            return;
        }
        String encoding = m_request.getCharacterEncoding();
        ((TextMessage) m_message).setText(new String(content.toByteArray(), encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding)));
    }
}
