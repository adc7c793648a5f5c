package com.bradetec.net.http;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Hashtable;

import progress.message.msg.IMgram;

/**
 * Makes the HTTP request of a message: its properties as headers, its
 * Content-Type and its body, and the method: GET for a message that came
 * with a GET request (HttpInRequest.REQUEST_METHOD), else POST.
 */
public class HttpOutRequest
{
    /** The headers, by name. */
    final Hashtable m_headers = new Hashtable();
    String m_method = "POST";
    String m_contentType = null;
    byte[] m_content = new byte[0];

    /** The type of the message's content (BYTES, TEXT or XML), or null if it has none that a request carries. */
    public String getMessageType(IMgram mgram)
    {
        return HttpHelper.getMessageType(mgram);
    }

    public boolean isGetRequest(IMgram mgram)
    {
        return "GET".equals(mgram.getSidebandData().getProperty(HttpInRequest.REQUEST_METHOD));
    }

    /** Makes the request of request; the subclass adds the credentials of handler's routing connection. */
    public void buildRequest(IMgram request, HttpOutboundHandler handler) throws MessageHandlingException
    {
        handleCopyAllProperties(request);
        handleContentType(request);
        handleContent(request);
    }

    protected void handleCopyAllProperties(IMgram mgram)
    {
        m_headers.putAll(HttpHelper.getHeaders(mgram));
    }

    protected void handleContentType(IMgram mgram)
    {
        String type = getMessageType(mgram);
        m_contentType = type == null ? null : HttpHelper.getContentType(mgram, type);
    }

    protected void handleContent(IMgram mgram)
    {
        if (isGetRequest(mgram))
            m_method = "GET";
        else
            m_content = mgram.getBody();
    }

    /** Basic credentials. */
    public void setAuthorization(String user, String password) throws UnsupportedEncodingException
    {
        m_headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8")));
    }
}
