/*
 * Header-only log event of type -2 marking end of file: body sizes are zero, and body reads,
 * writes and redo do nothing.
 */
package progress.message.broker;

import java.io.InputStream;
import java.io.OutputStream;

public class EOFEvent extends LogEvent
{
	public short type() {return -2;}

	// log layout format: header only, the log event body is empty
	final static int LENGTH = 14;

	protected int memSizeBody()
	{
		return 0;
	}

	protected int streamSizeBody()
	{
		return serializedSizeBody();
	}

	protected int serializedSizeBody()
	{
		return 0;
	}

	protected void writeBodyToLog(OutputStream out, long maxbytes) {}

	protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) {}

	protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) {}

	public void redo(RecoveryMgr rm) {}

	public String toString()
	{
		// The marker text follows LogEvent's own description.
		return super.toString()+"End of file";
	}
}
