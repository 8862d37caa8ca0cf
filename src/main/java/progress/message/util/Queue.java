package progress.message.util;

/**
 * First-in first-out queue on a circular array. The elements run from head up to, not
 * including, tail, wrapping at the end of the array; head == tail means empty, so one slot
 * always stays free and the array doubles when it would fill. Subclasses read the fields
 * directly and lock on the queue itself.
 */
public class Queue
{
    protected Object[] elements;
    protected int head;
    protected int tail;

    public Queue()
    {
	elements = new Object[16];
    }

    /**
     * Adds an object at the tail.
     */
    public synchronized void enqueue(Object obj)
    {
	elements[tail] = obj;
	tail = (tail + 1) % elements.length;
	// The queue holds length - 1 elements at most. Tail meeting head means the array has just
	// filled, so it grows before this call returns.
	if (tail == head)
	    grow();
    }

    /**
     * Puts an object at the head, so it is dequeued next.
     */
    public synchronized void prepend(Object obj)
    {
	// Head steps back one slot, wrapping from 0 to the last slot.
	head = (head == 0 ? elements.length : head) - 1;
	elements[head] = obj;
	if (head == tail)
	    grow();
    }

    /**
     * Removes and returns the object at the head, or null when the queue is empty.
     */
    public synchronized Object dequeue()
    {
	if (head == tail)
	    return null;
	Object obj = elements[head];
	// Clears the slot so the queue keeps no reference to the object it hands out.
	elements[head] = null;
	head = (head + 1) % elements.length;
	return obj;
    }

    public synchronized boolean isEmpty()
    {
	return head == tail;
    }

    public synchronized int size()
    {
	int n = tail - head;
	// After a wrap, tail is below head. For example, length 16, head 14 and tail 2 give -12 + 16 =
	// 4.
	return (n < 0 ? n + elements.length : n);
    }

    // Called when the array is full (head == tail after an add): copies the elements, in order
    // from head, into an array twice as long.
    private void grow()
    {
	Object[] bigger = new Object[elements.length * 2];
	// The array is full, so the elements run from head to the end, then from 0 up to head. With
	// length 16 and head 5, that is 11 then 5 elements.
	int n = elements.length - head;
	System.arraycopy(elements, head, bigger, 0, n);
	System.arraycopy(elements, 0, bigger, n, head);
	head = 0;
	// Every old slot was in use, so tail sits just past the copied elements.
	tail = elements.length;
	elements = bigger;
    }
}
