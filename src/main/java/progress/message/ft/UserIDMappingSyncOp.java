/*
 * Carries one chunk of client context descriptors from the active broker to the standby.
 * createUserIDMappingSyncOpMgram writes an FT op header, then a version byte, the last-chunk flag,
 * a count and each descriptor into an operation mgram's payload. The DataInput constructor reads
 * the fields after that header back in the same order. On the standby, execute reconnects each
 * descriptor through the agent registrar, and the tracking number set afterwards lets the receiver
 * acknowledge the chunk.
 */
package progress.message.ft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import progress.message.broker.AgentRegistrar;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.zclient.DebugObject;

public class UserIDMappingSyncOp
{
  public static final byte VERSION=0;
  /**
   * A list of ClientContextDescriptors in this chunk
   */
  private ArrayList m_ccds = new ArrayList();

  /**
   * A flag that indicates whether this is the last event in the stream we
   * are replicating.
   */
  private boolean m_lastChunk = false;

  /**
   * The tracking number needed to acknowledge the received message
   */
  private long m_guarTrackingNum = -1;

  /**
   * Default constructor
   */
  UserIDMappingSyncOp()
  {
  }

  boolean isLastChunk()
  {
    return m_lastChunk;
  }

  void setGuarTrackingNum(long guarTrkNum)
  {
    m_guarTrackingNum = guarTrkNum;
  }

  long getGuarTrackingNum()
  {
    return m_guarTrackingNum;
  }

  UserIDMappingSyncOp(DataInput input) throws IOException
  {
    // The version byte is read and discarded, but it must still be consumed so the following
    // fields line up with the order written by createUserIDMappingSyncOpMgram.
    input.readByte();
    m_lastChunk = input.readBoolean();

    int size = input.readInt();
    // The count read from the stream becomes the initial capacity, so a negative count makes the
    // ArrayList constructor throw.
    m_ccds = new ArrayList(size);
    ClientContextDescriptor ccd  = null;
    for ( int i = 0; i < size; i++)
    {
      ccd =  new ClientContextDescriptor();
      ccd.readFromStream(input, (short) -1);
      m_ccds.add(ccd);
    }
  }

  public static IMgram createUserIDMappingSyncOpMgram(ArrayList ccds, boolean lastChunk) 
    throws IOException
  {
    IMgram mgram = MgramFactory.getMgramFactory().buildOperationMgram(FTMgramFactory.FT_OPERATION);
    DataOutput output = mgram.getPayloadOutputStreamHandle();
    FTMgramFactory.addFTOpHeader(output, FTMgramFactory.OP_USER_ID_MAPPING_SYNC);
    

    output.writeByte(VERSION);
    output.writeBoolean(lastChunk);
    int size = ccds.size();
    output.writeInt(size);

    ClientContextDescriptor ccd = null;
    for ( int i = 0; i < size ; i++ ) 
    {
      ccd = (ClientContextDescriptor) ccds.get(i);
      ccd.writeToStream(output, (short) 1);
    }

    return mgram;
  }

  private static DebugObject m_execDebug = 
    new DebugObject("Sonic00027420");//$NON-NLS-1$
  /**
   * Reconnects each replicated client context on this broker.
   */
  public void execute()
  {
    int size =   m_ccds.size();
    ClientContextDescriptor ccd = null;
    for ( int i = 0; i < size; i++)
    {
      ccd =(ClientContextDescriptor) m_ccds.get(i);
      // With debugging on, each descriptor is reported to a callback loaded by reflection; any
      // failure there is printed and the reconnect still runs.
      if ( m_execDebug.getDebug())
      {
        try
        {
          Class clz = Class.forName("qa.sonicmq.faulttolerance.callbacks.LogTraceCallback");
          clz.getMethod("captureRemark",new Class[]{String.class}).invoke(null, 
                    new Object[]{"execute... ccd: " + ccd});
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }

      // Descriptors are reconnected in list order; an empty chunk does nothing.
      AgentRegistrar.getAgentRegistrar().redoConnect(ccd.getClientId(),ccd.getCSC(), 
                                                     ccd.getInterbroker(), 
                                                     ccd.getLastConnectedTime());
    }
  }
}
