/*
 * Log event that records the start of one client's message restore. It carries the client id, the
 * restore id, the remote and SMO flags, and the largest in-doubt size. One private writer produces
 * the body for both the log and the stream, and the reader takes the fields back in that same
 * order. The body size is a fixed constant, checked before any log write. On replay, redo passes
 * the event to the restore manager, which rebuilds the client's in-progress entry unless an entry
 * with the same or a higher restore id is already present.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

public class MsgRestoreBeginEvt extends LogEvent 
{
  private long m_cid;
  private long m_rid;
  private boolean m_remote;
  private boolean m_SMO;
  private int m_maxSizeInDoubt;

  /**
   * Built by the restore manager's beginRestore, which uses the log sequence number as the restore
   * id and the configured guaranteed queue size as the in-doubt limit.
   */
  MsgRestoreBeginEvt(long cid, long id, boolean remote, boolean SMO, int size)
  {
    m_cid = cid;
    m_rid = id;
    m_remote = remote;
    m_SMO = SMO;
    m_maxSizeInDoubt = size;
  }

  /**
   * No-argument form for replay, where readBodyFromStream fills every field.
   */
  MsgRestoreBeginEvt()
  {}

  /**
   * {@inheritDoc}
   * @see progress.message.broker.LogEvent#type()
   */
  
  public short type()
  {
    return 152;
  }

  public long getCid()
  {
    return m_cid;
  }


  public long getRestoreId()
  {
    return m_rid;
  }

  public boolean getRemote()
  {
    return m_remote;
  }

  public boolean getSMO()
  {
    return m_SMO;
  }

  public int getSize()
  {
    return m_maxSizeInDoubt;
  }

  /**
   * {@inheritDoc}
   * @see progress.message.broker.LogEvent#memSizeBody()
   */
  
  protected int memSizeBody()
  {
    // Must stay equal to the bytes writeBody emits, because writeBodyToLog rejects on it and
    // streamSizeBody reports it; adding a field means changing this number.
    return 22;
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
    // Checked before anything is written, so a limit that is too small, say maxbytes 20 against
    // 22, throws without leaving a partial body in the stream.
    if (maxbytes < serializedSizeBody())
      throw new ELogEventTooLong(this);

    writeBody(out);
  }

  private void writeBody(OutputStream os) throws IOException
  {
    StreamUtil.writeLong(m_cid, os);
    StreamUtil.writeLong(m_rid, os);
    StreamUtil.writeBoolean(m_remote, os);
    StreamUtil.writeBoolean(m_SMO, os);
    StreamUtil.writeInt(m_maxSizeInDoubt, os);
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
    // Reads in exactly writeBody's order; this event ignores the conversion flag.
    m_cid = StreamUtil.readLong(in);
    m_rid = StreamUtil.readLong(in);
    m_remote = StreamUtil.readBoolean(in);
    m_SMO = StreamUtil.readBoolean(in);
    m_maxSizeInDoubt = StreamUtil.readInt(in);
  }
  
  /**
   * {@inheritDoc}
   * @see progress.message.broker.LogEvent#redo(progress.message.broker.RecoveryMgr)
   */
  
  public void redo(RecoveryMgr rm)
  {
    AgentRegistrar.getAgentRegistrar().getMsgRestoreMgr().redoMsgRestoreBeginEvt(this);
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
