package progress.message.util;

/**
 * A singly linked list that is appended at its tail and taken from its head.
 * It is not synchronized.
 */
public class LinkedList
{
    private Node m_head;
    private Node m_tail;

    public void append(Object obj)
    {
        Node n = new Node(obj);
        if (m_tail == null)
            m_head = n;
        else
            m_tail.m_next = n;
        m_tail = n;
    }

    /**
     * Removes and returns the head object, or null if the list is empty.
     */
    public Object dequeue()
    {
        Node n = m_head;
        if (n == null)
            return null;
        m_head = n.m_next;
        if (m_head == null)
            m_tail = null;
        return n.m_obj;
    }

    public boolean isEmpty()
    {
        return m_head == null;
    }

    private static final class Node
    {
        Object m_obj;
        Node m_next;

        Node(Object obj)
        {
            m_obj = obj;
        }
    }
}
