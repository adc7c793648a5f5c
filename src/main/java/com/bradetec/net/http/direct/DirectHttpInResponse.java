package com.bradetec.net.http.direct;

import com.bradetec.net.http.HttpInResponse;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.UnsupportedJMSMessageTypeException;

import javax.servlet.http.HttpServletResponse;

import progress.message.msg.IMgram;

/**
 * Class to extend the basic Content Piping HttpInResponse, which is responsible
 * for providing the JMS message to HTTP response conversion.  This Direct implementation
 * provides some differentials, such as enforce the HTTP_IN message type as 
 * part of the response generation.
 */

public class DirectHttpInResponse extends HttpInResponse 
{
   public DirectHttpInResponse( HttpServletResponse res ) { super (res); }  
     
    @Override
    /**
     * @see com.bradetec.net.http.HttpInResponse#createContentResponse(IMgram)
     */
    public void createContentResponse (IMgram mgram)
      throws MessageHandlingException, Exception
    {
        // Validation runs before the superclass builds anything.
        retrieveAndValidateMessageType (mgram);
        super.createContentResponse(mgram);
    }

    
    @Override
    /**
     * @see com.bradetec.net.http.HttpInResponse#createEncodedContentResponse(IMgram,String)
     */
    public void createEncodedContentResponse (IMgram mgram,
                                              String reqEncoding)
      throws MessageHandlingException, Exception
    {
        retrieveAndValidateMessageType (mgram);
        // Validated the same way as createContentResponse before delegating.
        super.createEncodedContentResponse(mgram, reqEncoding);
    }

    private void retrieveAndValidateMessageType (IMgram mgram)
      throws UnsupportedJMSMessageTypeException
    {
        String msgType  = this.getMessageType (mgram);
        // A null type means the reply's JMS message type has no supported conversion, so the
        // content reply is refused.
        if (null == msgType) {
          throw new UnsupportedJMSMessageTypeException ("Error processing content reply -- JMS message type not supported.");
        }
    }
}
