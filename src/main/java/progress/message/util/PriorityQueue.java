package progress.message.util;

/**
 * Queue with numPriorities priority bands: dequeue takes from the highest non-empty band, first
 * in first out within a band. All elements sit in one doubly linked list that runs from the
 * highest band to the lowest; a token per band boundary keeps the bands apart:
 * priorityTokens[p + 1] comes just before band p and priorityTokens[p] just after it, so
 * priorityTokens[numPriorities] starts the list and priorityTokens[0] ends it.
 */
public class PriorityQueue
{
    /**
     * A queued payload and its links.
     */
    public static class PriorityQueueElement
    {
	public PriorityQueueElement m_next;
	public PriorityQueueElement m_prev;
	public int m_prio;
	private Object m_payload;

	PriorityQueueElement(Object payload, int prio)
	{
	    m_payload = payload;
	    m_prio = prio;
	}

	public Object getPayload()
	{
	    return m_payload;
	}
    }

    /**
     * Marks a band boundary; it carries no payload and is never removed.
     */
    public static class PriorityQueueToken extends PriorityQueueElement
    {
	PriorityQueueToken()
	{
	    super(null, -1);
	}
    }

    protected int numPriorities;
    /** highest band holding an element, -1 when the queue is empty */
    protected int highestPriority = -1;
    protected int elementCount;
    protected int[] priorityCounts;
    protected PriorityQueueToken[] priorityTokens;

    public PriorityQueue(int numPriorities)
    {
	this.numPriorities = numPriorities;
	priorityCounts = new int[numPriorities];
	priorityTokens = new PriorityQueueToken[numPriorities + 1];
	// Tokens are made from the highest band down, so each new token links after the one above it.
	// With 3 bands the empty list runs token 3, 2, 1, 0.
	for (int i = numPriorities; i >= 0; i--) {
	    priorityTokens[i] = new PriorityQueueToken();
	    if (i < numPriorities) {
		priorityTokens[i + 1].m_next = priorityTokens[i];
		priorityTokens[i].m_prev = priorityTokens[i + 1];
	    }
	}
    }

    /**
     * Adds an object at the end of band prio (0 <= prio < numPriorities).
     */
    public synchronized void enqueue(Object obj, int prio)
    {
	PriorityQueueElement e = new PriorityQueueElement(obj, prio);
	// The token after band prio is the insertion point, so the new element lands last in its band.
	PriorityQueueElement end = priorityTokens[prio];
	e.m_prev = end.m_prev;
	e.m_next = end;
	end.m_prev.m_next = e;
	end.m_prev = e;
	priorityCounts[prio]++;
	elementCount++;
	// A band only starts counting as highest once it holds an element; a lower enqueue leaves the
	// highest band as it is.
	if (prio > highestPriority)
	    highestPriority = prio;
    }

    /**
     * Removes and returns the first object of the highest non-empty band, or null when empty.
     */
    public synchronized Object dequeue()
    {
	// A negative highestPriority means every band is empty.
	return (highestPriority < 0 ? null : dequeue(highestPriority));
    }

    /**
     * Removes and returns the first object of band prio, or null when that band is empty.
     */
    public synchronized Object dequeue(int prio)
    {
	if (priorityCounts[prio] == 0)
	    return null;
	// The token before band prio is followed by the band's oldest element. The count checked above
	// makes sure this is an element and not the next token.
	PriorityQueueElement e = priorityTokens[prio + 1].m_next;
	removeElement(e);
	return e.getPayload();
    }

    /**
     * Like dequeue(), but returns null unless the highest non-empty band is at or above prio.
     */
    public synchronized Object dequeueAtOrAbove(int prio)
    {
	// When the queue is empty, highestPriority is -1, so any prio of 0 or more returns null.
	return (highestPriority >= prio ? dequeue() : null);
    }

    public boolean isEmpty()
    {
	return elementCount == 0;
    }

    public int getEnqueued()
    {
	return elementCount;
    }

    /**
     * Unlinks a queued element (never a token) and updates the counts.
     */
    protected void removeElement(PriorityQueueElement e)
    {
	e.m_prev.m_next = e.m_next;
	e.m_next.m_prev = e.m_prev;
	priorityCounts[e.m_prio]--;
	elementCount--;
	// Skips down past bands that are now empty, reaching -1 once the last element is gone.
	while (highestPriority >= 0 && priorityCounts[highestPriority] == 0)
	    highestPriority--;
    }
}
