package progress.message.ft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;

/**
 * Builds the mgrams of the replication. An operation of the replication is
 * an operation mgram of type FT_OPERATION whose payload starts with the op
 * header, the code of the operation.
 */
final class FTMgramFactory
{
    static final int FT_OPERATION = 23;

    /** The operations: a chunk of a transaction file, the end of the transaction files' sync, a chunk of client contexts, of subscriptions. */
    static final byte OP_REPLICATE_TXN = 1;
    static final byte OP_TXN_SYNC_COMPLETE = 2;
    static final byte OP_USER_ID_MAPPING_SYNC = 3;
    static final byte OP_SUBSCRIPTION_SYNC = 4;

    /** The request of the standby that the active sends it its state. */
    static final byte SYNC_REQUEST = 1;

    private FTMgramFactory()
    {
    }

    static void addFTOpHeader(DataOutput out, byte op) throws IOException
    {
        out.writeByte(op);
    }

    static byte readFTOpHeader(DataInput in) throws IOException
    {
        return in.readByte();
    }

    /**
     * A chunk of the transaction file of tid, whose mgrams are added to its
     * operation.
     *
     * @param flags TxnFileReplicationMgr's SYNC_REPLICATION_FLAG and FIRST_MESSAGE_FLAG
     */
    static IMgram createReplicateTxnMgramOp(int tid, short flags)
    {
        IMgram m = MgramFactory.getMgramFactory().buildOperationMgram(FT_OPERATION);
        DataOutput out = m.getPayloadOutputStreamHandle();
        try
        {
            addFTOpHeader(out, OP_REPLICATE_TXN);
            out.writeInt(tid);
            out.writeShort(flags);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return m;
    }

    static IMgram createOpMgram(byte op)
    {
        IMgram m = MgramFactory.getMgramFactory().buildOperationMgram(FT_OPERATION);
        try
        {
            addFTOpHeader(m.getPayloadOutputStreamHandle(), op);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return m;
    }

    /** A request of the replication of the given kind. */
    static IMgram createReplicationRequest(byte kind)
    {
        return MgramFactory.getMgramFactory().buildRequest(IMgram.REPLICATION_REQUEST, 0, 0, new Object[] {(long) kind});
    }
}
