package progress.message.msg;

import java.util.Iterator;

/**
 * The mgrams of a batch mgram (type 27).
 */
public interface IBatchHandle
{
    public Iterator getBatchIterator();

    public int getBatchSize();
}
