package progress.message.dbq;

/**
 * Lets the caller of a message store query cancel it, and hears when the
 * store starts and ends its work on it.
 */
public interface IQueryCancelCheck
{
    /** Whether the query is to stop. */
    public boolean cancelQuery();

    public void beginDbWork();

    public void endDbWork();
}
