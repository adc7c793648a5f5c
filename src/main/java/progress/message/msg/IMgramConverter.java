package progress.message.msg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import progress.message.zclient.EMgramFormatError;

/**
 * Writes mgrams as bytes and reads them back: as they are logged and
 * stored (serialize, unserialize), and as frames on a connection (deliver,
 * createMgram).
 */
public interface IMgramConverter
{
    public void initializeConverter(Hashtable settings);

    public void serialize(OutputStream out, IMgram m, boolean full) throws IOException;

    public IMgram unserialize(InputStream in, boolean full) throws IOException, EMgramFormatError;

    /** Writes m as one frame and flushes it. */
    public void deliver(IMgram m, OutputStream out) throws IOException;

    /** Reads exactly one frame. */
    public IMgram createMgram(InputStream in) throws IOException, EMgramFormatError;
}
