package com.bradetec.net.http;

import com.bradetec.net.http.direct.DirectHttpOutRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import progress.message.broker.MgramURLHelper;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.msg.IMgram;

/**
 * Sends messages as HTTP requests, with the JDK's HTTP client, over a
 * routing connection of HTTP type: to the URL a message names, else the
 * connection's, with the connection's credentials unless the message names
 * its own.
 */
public class HttpOutboundHandler
{
    private final RoutingConnectionInfo m_routingInfo;

    public HttpOutboundHandler(RoutingConnectionInfo routingInfo)
    {
        m_routingInfo = routingInfo;
    }

    public RoutingConnectionInfo getHttpRoutingInfo()
    {
        return m_routingInfo;
    }

    /**
     * Sends m (DirectHttpOutRequest) to its URL
     * (MgramURLHelper.getEffectiveURLDestination), else the connection's.
     *
     * @return the status of the response
     * @exception MessageHandlingException if m makes no request
     * @exception IOException if the request fails
     */
    public int send(IMgram m) throws MessageHandlingException, IOException
    {
        HttpOutRequest request = new DirectHttpOutRequest();
        request.buildRequest(m, this);
        String url = MgramURLHelper.getEffectiveURLDestination(m);
        HttpURLConnection c = (HttpURLConnection) new URL(url != null ? url : m_routingInfo.getConnectionURLs()).openConnection();
        c.setRequestMethod(request.m_method);
        for (Iterator it = request.m_headers.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry header = (Map.Entry) it.next();
            c.setRequestProperty((String) header.getKey(), (String) header.getValue());
        }
        if (request.m_contentType != null)
            c.setRequestProperty("Content-Type", request.m_contentType);
        if (request.m_method.equals("POST"))
        {
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(request.m_content.length);
            try (OutputStream out = c.getOutputStream())
            {
                out.write(request.m_content);
            }
        }
        int status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream())
        {
            if (in != null)
                in.readAllBytes();
        }
        return status;
    }
}
