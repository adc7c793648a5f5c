/*
 * Log event recording that the message with a given tracking number was delivered. Its body is one
 * long written with StreamUtil, and redo hands that number to RecoveryMgr.redoMsgDelivered during
 * recovery. The no-argument constructor leaves the tracking number at 0 until readBodyFromStream
 * fills it.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

/**
 * This class defines a log event that records the tracking
 * number of a delivered message.
 */
class MsgDeliveredEvt extends LogEvent
{
    private long m_tracking;

    MsgDeliveredEvt( long tracking )
    {
	m_tracking = tracking;
    }

    MsgDeliveredEvt( )
    {

    }

    long getTracking() { return m_tracking; }

    @Override
    public short type()
    {
	// Type code 2 identifies this event kind in the log.
	return 2;
    }

    @Override
    protected int memSizeBody() { return 4+4; }

    @Override
    public int streamSizeBody() { return serializedSizeBody(); }

    @Override
    public int serializedSizeBody()
    {
	return 4+4; // 8 bytes for the tracking number
    }

    @Override
    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
	// The size check comes first, so nothing is written when fewer than 8 bytes remain.
	if ( maxbytes < serializedSizeBody() )
	    throw new ELogEventTooLong(this);
	writeBodyToStream(os, false);
    }

    @Override
    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
	// tteTTLConvert has no effect, since the body holds only the tracking number.
	StreamUtil.writeLong(m_tracking, os);
    }

    @Override
    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
	m_tracking = StreamUtil.readLong(in);
     }

     @Override
     public void redo( RecoveryMgr rm )
     {
        rm.redoMsgDelivered( m_tracking );
     }

     @Override
     public String toString()
     {
	 return super.toString() + "Message " + m_tracking + " delivered";
     }

}
