package progress.message.broker;

import progress.message.client.EGeneralException;

// ----------------------------------------------------------------------------
// This class represents an exeception that will be fired when
// an operation has been requested that is not supported
public class EAsyncOpNotSupported extends EGeneralException
{
  /**
   * The error id is always -1; only the message varies.
   */
  public EAsyncOpNotSupported(String msg) 
  {
    super(-1, msg);
  }

}
