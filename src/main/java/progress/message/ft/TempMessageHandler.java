/*
 * Provides a message handler that discards whatever it receives: handleMessage has an empty body,
 * and the constructor names the handler and passes itself to replaceHandler.
 */
package progress.message.ft;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;

/**
 * Temporary message handler that ignores every message it receives.
 */
class TempMessageHandler extends MessageHandler implements IMessageHandler
{

  @Override
  public void handleMessage(Session s, Envelope envelope) { }

  TempMessageHandler()
  {
    super(null);
    setName("ReplicationConnect msg handler");
    try {
      // Any EGeneralException from replaceHandler is caught and dropped, so construction never
      // fails because of it.
      replaceHandler(this);
    } catch (EGeneralException e) { }
  }

}
