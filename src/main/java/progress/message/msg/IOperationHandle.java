package progress.message.msg;

import java.util.LinkedList;

/**
 * An operation mgram (type 25): the operation and the mgrams it carries;
 * its payload is the operation's parameters.
 */
public interface IOperationHandle
{
    public int getOperationType();

    /** The mgrams it carries, in their order. */
    public LinkedList getMgramList();

    public void addMgram(IMgram m);

    /** The length on the wire of the mgrams it carries. */
    public int getMgramListNetworkLength();
}
