/*
 * Log event that marks the end of one client's message restore, carrying only the client id and
 * the restore id used by the matching begin event. The body is two values written and read in the
 * same order, with a fixed size checked before log writes. On replay, the manager's
 * redoMsgRestoreEndEvt removes the client's in-progress entry when the restore ids match. If no
 * entry exists yet, it keeps the id so that recoverRedeliveries can later purge a begin entry with
 * that id.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

public class MsgRestoreEndEvt extends LogEvent
{

  private long m_cid;
  private long m_rid;


  MsgRestoreEndEvt(long cid, long rid)
  {
    m_cid = cid;
    m_rid = rid;
  }

  MsgRestoreEndEvt()
  {}


  /**
   * {@inheritDoc}
   * @see progress.message.broker.LogEvent#type()
   */
  
  public short type()
  {
    return 153;
  }

  public long getCid()
  {
    return m_cid;
  }

  public long getRestoreId()
  {
    return m_rid;
  }

  /**
   * {@inheritDoc}
   * @see progress.message.broker.LogEvent#memSizeBody()
   */
  
  protected int memSizeBody()
  {
    // Kept equal to the two values writeBody emits; writeBodyToLog throws ELogEventTooLong when
    // maxbytes is below it.
    return 16;
  }

  /**
   * {@inheritDoc}
   * @see progress.message.broker.LogEvent#streamSizeBody()
   */
  
  public int streamSizeBody()
  {
    return serializedSizeBody();
  }
  
  /**
   * {@inheritDoc}
   * @see progress.message.broker.LogEvent#serializedSizeBody()
   */
  
  public int serializedSizeBody()
  {
    return memSizeBody(); 
  }

  /**
   * {@inheritDoc}
   * @see progress.message.broker.LogEvent#writeBodyToLog(java.io.OutputStream, long)
   */
  
  protected void writeBodyToLog(OutputStream out, long maxbytes)
                       throws IOException, ELogEventTooLong
  {
    if (maxbytes < serializedSizeBody())
      throw new ELogEventTooLong(this);

    writeBody(out);
  }


  private void writeBody(OutputStream os) throws IOException
  {
    StreamUtil.writeLong(m_cid, os);
    StreamUtil.writeLong(m_rid, os);
  }

  /**
   * {@inheritDoc}
   * @see progress.message.broker.LogEvent#writeBodyToStream(java.io.OutputStream, boolean)
   */
  
  protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
                       throws IOException
  {
    writeBody(os);
  }


  /**
   * {@inheritDoc}
   * @see progress.message.broker.LogEvent#readBodyFromStream(java.io.InputStream, boolean)
   */
  
  protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
                       throws IOException
  {
    // Same order as writeBody: client id first, then restore id.
    m_cid = StreamUtil.readLong(in);
    m_rid = StreamUtil.readLong(in);
  }

  /**
   * {@inheritDoc}
   * @see progress.message.broker.LogEvent#redo(progress.message.broker.RecoveryMgr)
   */
  public void redo(RecoveryMgr rm)
  {
    AgentRegistrar.getAgentRegistrar().getMsgRestoreMgr().redoMsgRestoreEndEvt(this);
  }

   /**
   * {@inheritDoc}
   * @see java.lang.Object#toString()
   */
  
  public String toString()
  {
    return super.toString() + " cid: " + m_cid + " rid: " + m_rid;
  }

}
