package progress.message.msg;

import java.util.LinkedList;

/**
 * An operation mgram (type 25): the operation and the mgrams it carries.
 */
public interface IOperationHandle
{
    public int getOperationType();

    public LinkedList getMgramList();
}
