package progress.message.util;

/**
 * A first-in first-out queue of objects. It is not synchronized: its owner
 * guards it.
 */
public class Queue
{
    private LinkedList m_list = new LinkedList();

    public void enqueue(Object obj)
    {
        m_list.append(obj);
    }

    /**
     * Removes and returns the oldest object, or null if the queue is empty.
     */
    public Object dequeue()
    {
        return m_list.dequeue();
    }

    public boolean isEmpty()
    {
        return m_list.isEmpty();
    }
}
