package progress.message.broker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.server.LongHolder;
import progress.message.zclient.EMgramFormatError;

/**
 * The content of a transaction file, Txn<tid> in TXN_FILE_PATH: the
 * messages of the transaction in their order, each as its original tracking
 * number followed by its MgramSerializer bytes, and at its end, once the
 * transaction is complete, the EOF marker.
 */
public final class TxnContentMgrFile
{
    private TxnContentMgrFile()
    {
    }

    /** The mgram that marks the end of a complete transaction file. */
    public static IMgram createEOFMarker()
    {
        return MgramFactory.getMgramFactory().buildTxnEOFMarker();
    }

    /** Writes m with its original tracking number. */
    public static void serialize(OutputStream os, long origTracking, IMgram m) throws IOException
    {
        new DataOutputStream(os).writeLong(origTracking);
        MgramSerializer.getMgramSerializer().serialize(os, m, false);
    }

    /**
     * Reads the next message, and puts its original tracking number in
     * origTracking.
     *
     * @exception java.io.EOFException at the end of the file, or of a message cut short
     */
    public static IMgram unserialize(InputStream is, LongHolder origTracking) throws IOException, EMgramFormatError
    {
        long tracking = new DataInputStream(is).readLong();
        IMgram m = MgramSerializer.getMgramSerializer().unserialize(is);
        origTracking.setValue(tracking);
        return m;
    }
}
