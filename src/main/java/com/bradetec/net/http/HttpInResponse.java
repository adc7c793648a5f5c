package com.bradetec.net.http;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import progress.message.msg.IMgram;

/**
 * Makes the HTTP response of a reply message: status 200, its properties
 * as headers, its Content-Type and its body.
 */
public class HttpInResponse
{
    private final HttpServletResponse m_response;

    public HttpInResponse(HttpServletResponse response)
    {
        m_response = response;
    }

    /** The type of the message's content (BYTES, TEXT or XML), or null if it has none that a response carries. */
    public String getMessageType(IMgram mgram)
    {
        return HttpHelper.getMessageType(mgram);
    }

    /** The response of mgram, a text in UTF-8. */
    public void createContentResponse(IMgram mgram) throws MessageHandlingException, Exception
    {
        createEncodedContentResponse(mgram, "UTF-8");
    }

    /**
     * The response of mgram, a text in the character encoding reqEncoding.
     *
     * @exception UnsupportedJMSMessageTypeException if mgram has no such
     *            content
     */
    public void createEncodedContentResponse(IMgram mgram, String reqEncoding) throws MessageHandlingException, Exception
    {
        String type = getMessageType(mgram);
        if (type == null)
            throw new UnsupportedJMSMessageTypeException(String.valueOf(mgram.getSidebandData().getBodyType()));
        byte[] body = mgram.getBody();
        String contentType = HttpHelper.getContentType(mgram, type);
        if (!type.equals(HttpHelper.BYTES))
        {
            body = new String(body, StandardCharsets.UTF_8).getBytes(reqEncoding);
            contentType = contentType.replace("charset=UTF-8", "charset=" + reqEncoding);
        }
        m_response.setStatus(HttpServletResponse.SC_OK);
        for (Iterator it = HttpHelper.getHeaders(mgram).entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry header = (Map.Entry) it.next();
            m_response.setHeader((String) header.getKey(), (String) header.getValue());
        }
        m_response.setContentType(contentType);
        m_response.setContentLength(body.length);
        m_response.getOutputStream().write(body);
    }
}
