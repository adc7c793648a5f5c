package progress.message.broker;

import java.util.Date;

import progress.message.zclient.DebugObject;

/**
 * Maintains a priority queue of Expiration event timers
 * on broker subscriptions.
 * The queue is resizable, and subscriptions in the queue keep track
 * of their positions in it, so it is possible to delete subscriptions
 * from it.
 */
public class ExpirationQueue extends DebugObject {

	private static final int MIN_SIZE = 16;

	private IBrokerSubscription[]  m_heap; // heap, entry 0 is the root.
	private int m_count;					  // # of elements in the heap.

	/**
	 * Constructor
	 */
	ExpirationQueue() {
	    super("ExpirationQueue");

	    m_heap  = new IBrokerSubscription[MIN_SIZE];
	    m_count = 0;
	}

	/**
	 * Inserts a subscription into the queue, keyed by its TTE.
	 * If bs is already in the queue, its position is updated
	 * for the new key. If m_expQIndex at bs is negative,
	 * a new element is added.
	 */
	public synchronized void insert(IBrokerSubscription bs) {
	    if (DEBUG) debug("[" + new Date(System.currentTimeMillis()) + "] inserting bs = " + bs);

	    // if bs is already in the queue, reorder it for the new key
	    int oldindex = bs.getExpQIndex();
	    long oldkey = bs.getExpQKey();
	    long newkey = bs.getTTE();

	    bs.setExpQKey(newkey);

	    if (oldindex >= 0) {
		if (newkey > oldkey) keyIncreased(oldindex);
		else keyDecreased(oldindex);
	    }
	    else {
		if (m_count == m_heap.length) resizeHeap(m_heap.length << 1); // double heap size

		// bs goes into new slot at end of array, but
		// the call to keyDecreased may change this slot
		int i = m_count++;
		bs.setExpQIndex(i);
		m_heap[i] = bs;

		// order heap by key value
		keyDecreased(i);
	    }
	}

	/**
	 * Returns the key value of the root element
	 * without removing it from the queue.
	 * Returns -1 if the queue is empty.
	 */
	synchronized long getSoonestTime() {
	    if (m_count == 0) return -1;
	    else return m_heap[0].getExpQKey();
	}

	/**
	 * Returns the soonest expiring subscription,
	 * and removes it from the queue.
	 * Returns null if the queue is empty.
	 */
	synchronized IBrokerSubscription extractSoonest() {
	    if (m_count == 0) return null;

	    IBrokerSubscription bs = m_heap[0];
	    remove(bs);
	    return bs;
	}

	/**
	 * Removes a single subscription from the queue.
	 * If m_expQIndex for bs is negative, nothing is
	 * done.
	 */
	synchronized void remove(IBrokerSubscription bs) {
	    int i = bs.getExpQIndex();

	    if (i < 0) return; // if i < 0, it is not in the queue
	    m_heap[i] = m_heap[--m_count];
	    m_heap[i].setExpQIndex(i);

	    // order heap by key value
	    if (m_heap[i].getExpQKey() > bs.getExpQKey()) keyIncreased(i);
	    else keyDecreased(i);

	    if (m_count > MIN_SIZE &&
		m_count < (m_heap.length >>> 2)) resizeHeap(m_heap.length >>> 1); // halve heap size

	    bs.setExpQIndex(-1); // just in case calling method wants to insert again
	    if (DEBUG) debug("[" + new Date(System.currentTimeMillis()) + "] removed bs = " + bs);
	}

	/**
	 * Resizes the heap to hold size elements.
	 */
	private void resizeHeap(int size) {
	    IBrokerSubscription[] newheap = new IBrokerSubscription[size];
	    System.arraycopy(m_heap, 0, newheap, 0, m_count);
	    m_heap = newheap;
	}

	/**
	 * Returns the index of the parent of Heap element i
	 */
	private int parent(int i) { return (i - 1) >>> 1; } // ie. floor[(i - 1)/ 2]

	/**
	 * Returns the index of the left child of Heap element i.
	 * if m_count <= i, there is no left child
	 */
	private int left(int i) { return (i << 1) + 1; }

	/**
	 * Returns the index of the right child of Heap element i.
	 * if m_count <= i, there is no right child
	 */
	private int right(int i) { return (i << 1) + 2; }

	/**
	 * Called when key of element i is decreased.
	 * Floats element up to be a descendant of smaller elements.
	 */
	private void keyDecreased(int i) {
	    IBrokerSubscription bs = m_heap[i];
	    long key = bs.getExpQKey();
	    while (i > 0 &&	// i must not be root
		   m_heap[parent(i)].getExpQKey() > key) {
		int p = parent(i);
		m_heap[i] = m_heap[p]; // replace element with its parent
		m_heap[i].setExpQIndex(i);

		i = p; // move index up to parent
	    } // keep going while parent's key is larger

	    m_heap[i] = bs;  // insert bs into its new position
	    bs.setExpQIndex(i);
	}

	/**
	 * Called when the key of element i is increased.
	 * Sifts element i down to the point were its key is 
	 * smaller than the keys of its descendants.
	 */
	private void keyIncreased(int i) {
	    int l = left(i);
	    int r = right(i);
	    long ikey = m_heap[i].getExpQKey();

	    // check if left child's key is smaller than i's.
	    // if it is, left child is now the smallest element
	    int lowest = i;  // index of lowest element.
	    long lowestKey = ikey;
	    if (l < m_count) {
		long lkey = m_heap[l].getExpQKey();
		if (lkey < lowestKey) {
		    lowest = l;
		    lowestKey = lkey;
		}
	    }

	    // check if right child's key is smaller than i's and left child's.
	    // if it is, right child is now the smallest element
	    if (r < m_count) {
		long rkey = m_heap[r].getExpQKey();
		if (rkey < lowestKey) {
		    lowest = r;
		    lowestKey = rkey;
		}
	    }

	    // if one of i's children is lowest, swap
	    // i with it and check recursively
	    if (lowest != i) {
		IBrokerSubscription temp = m_heap[i];
		m_heap[i] = m_heap[lowest]; // swap 'lowest' and i
		m_heap[i].setExpQIndex(i);
		m_heap[lowest] = temp;
		m_heap[lowest].setExpQIndex(lowest);
		keyIncreased(lowest); // recursive call
	    }
	}
}
