/*
 * Exception raised when the broker aborts; the no-argument and message-only constructors use error
 * id 1408, and the no-argument one uses a localized default message.
 */
package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 *  An exception that will be raised when the broker aborts. 
*/
public class EBrokerAborted extends EGeneralException
{
  private static final int ERROR_ID = 1408;
  private static final String ERROR_MSG = prAccessor.getString( "NoInfo" );
  
  public EBrokerAborted(int errorID, String errMsg)
  {
    super(errorID, errMsg);
  }

  public EBrokerAborted(String errMsg)
  {
    super(ERROR_ID, errMsg);
  }
  
  public EBrokerAborted()
  {
    super(ERROR_ID, ERROR_MSG);
  }

}
