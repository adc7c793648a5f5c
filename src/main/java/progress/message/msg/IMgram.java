package progress.message.msg;

import progress.message.zclient.ISidebandData;

/**
 * A message as the broker holds it. JMS header fields and properties travel in its sideband data.
 */
public interface IMgram
{
    public boolean hasSidebandData();

    public ISidebandData getSidebandData();

    public boolean isJMSPersistent();

    public int getPriority();
}
