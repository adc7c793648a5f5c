package com.bradetec.net.http.direct;

import com.bradetec.net.http.HttpOutRequest;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.UnsupportedJMSMessageTypeException;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import progress.message.broker.MgramURLHelper;
import progress.message.jclient.Message;
import progress.message.msg.IMgram;

/**
 * Class to extend the basic Content Piping HttpOutRequest, which is responsible
 * for providing the JMS message to the HTTP request conversion.  This Direct 
 * implementation provides some differentials, such as enforce the HTTP_OUT
 * message type as part of the request generation.
 */

public class DirectHttpOutRequest extends HttpOutRequest 
{
    
    public DirectHttpOutRequest () {}

     
    @Override
    /** 
     * Builds the HTTP request from the message: copies the message properties to HTTP headers,
     * sets the content type, the authorization and the content.
     * 
     * @param  request the message to convert
     * @param  handler outbound handler supplying the routing info
     * @exception MessageHandlingException 
     * @exception UnsupportedJMSMessageTypeException
     */
    public void buildRequest (IMgram                request,
                              HttpOutboundHandler   handler)
      throws MessageHandlingException
    {
        // A message with no recognized type is accepted only if it is a GET request and its body
        // type is MESSAGE. Otherwise it is rejected.
        String msgType = this.getMessageType (request);
        if (null == msgType) {
          if (!this.isGetRequest (request)) {
            throw new UnsupportedJMSMessageTypeException ("");
          }
          if (request.getSidebandData ().getBodyType () != Message.MESSAGE) {
            throw new UnsupportedJMSMessageTypeException ("");
          }
        }


        // Copy header properties to HTTP headers
        this.handleCopyAllProperties (request);

        // Copy ContentType state into a HTTP content-type header
        this.handleContentType (request);

        String messageURL = null;
        String httpAuthUser = null;
        String httpAuthPassword = null;
        // Per-message credentials are looked at only when the message has an effective URL
        // destination. The password is read only if a user is present.
        if ((messageURL = MgramURLHelper.getEffectiveURLDestination(request)) != null)
        {
            Hashtable table = request.getSidebandData().getProperties();
            httpAuthUser = (String)table.get("X-HTTP-AuthUser");
            if (httpAuthUser != null)
            {
                httpAuthPassword = (String)table.get("X-HTTP-AuthPassword");
            }
        }
        
        // Fallback: credentials from the handler's routing info.
        if (httpAuthUser == null)
        {
            httpAuthUser = handler.getHttpRoutingInfo().getUsername();
            httpAuthPassword = handler.getHttpRoutingInfo().getPassword();
        }
        
        // The user value "AUTHENTICATED" suppresses the Authorization header, and a missing
        // password is sent as an empty string.
        if ((httpAuthUser != null) && (!httpAuthUser.equals("AUTHENTICATED"))) 
        {
            if(httpAuthPassword == null)
                httpAuthPassword = "";
            
            // If encoding fails, the request is sent without authorization.
            try
            {
                setAuthorization(httpAuthUser, httpAuthPassword);
            }
            catch (UnsupportedEncodingException ex)
            {
                // Ignore it for now.
            }
        }

        // Convert the message body to an HTTP content property based on certain contentType state in the message
        this.handleContent (request);
    }
}
