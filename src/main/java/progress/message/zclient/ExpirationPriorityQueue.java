package progress.message.zclient;

import java.util.Vector;

import progress.message.util.PriorityQueue;

/**
 * Concrete java priority queue, based on <code>PriorityQueue</code>,
 * which can remove expired messages.
 */
public class ExpirationPriorityQueue extends PriorityQueue
{
	/**
	 * Constructor for ExpirationPriorityQueue.
	 * @param numPrios size of the queue
	 */
	public ExpirationPriorityQueue(int numPrios) {
		super(numPrios);
	}

	/**
     * Returns true if a message has expired
     * @param e = element to be checked
     * @return boolean
     */
    protected boolean isElementExpired(PriorityQueueElement e) 
	{
		//non-message objects never get removed
		Object obj = e.getPayload();
		// Only Mgram payloads can expire; any other payload is kept.
		if (obj instanceof Mgram) {
			return isMsgExpired(obj);
		}
		return(false);
    }

    /**
     * Returns a vector of expired messages
     * @return Vector
     */
    public Vector getExpiredMsgs() {
		Vector expiredMsgs = new Vector();

		// Returns an empty vector at once, without taking the lock, when the queue is empty.
		if (getEnqueued() == 0) 
		    return expiredMsgs;

		PriorityQueueElement e;
		PriorityQueueElement next = null;

		synchronized(this)
		{
	    	// The walk starts after the token of the highest priority and follows next links
	    	// across lower priorities.
	    	for (e = priorityTokens[highestPriority+1].m_next; e != null; )
		    {
				//need to jump over tokens...
				if (e instanceof PriorityQueueToken)
					e = e.m_next;
				else
				{
					// next is read before removal, because removeElement rewires the links around
					// e.
					next = e.m_next;
					if (isElementExpired(e)) 
					{
						removeElement(e);
						expiredMsgs.addElement(e.getPayload());
					}
					e = next;
		    	}
			}
		}
		return expiredMsgs;
	}

    /**
     * Remove an element from the queue
     * @param e = element to be removed
     */
    protected void removeElement(PriorityQueueElement e) {
        // Both neighbours must be non-null, which the token nodes provide.
        PriorityQueueElement prev = e.m_prev;
        PriorityQueueElement next = e.m_next;
        prev.m_next = next;
        next.m_prev = prev;

        priorityCounts[e.m_prio]--;
        elementCount--;
        // highestPriority is -1 when nothing is queued.
        if (elementCount==0)
            highestPriority = -1;
        else if (highestPriority == e.m_prio)
        {
            // When the top priority empties, drop to the next non-empty one, e.g. counts {2,0,0}
            // with highest 2 drop to 0.
            while (highestPriority>=0 && (priorityCounts[highestPriority]==0)) {
                highestPriority--;
            }
        }
    }

    /**
     * Returns true if a message has expired
     * @param obj = object to be checked
     * @return boolean
     */

    public boolean isMsgExpired(Object obj)
    {
        // check for expiration
        Mgram data_mgram = (Mgram)obj;
        // Only mgrams of type 12 carry an expiry here; every other type never expires.
        if (data_mgram.getType() != Mgram.QUEUE_NORMAL_TYPE) {
            return false;
        }
        if (!data_mgram.isTTE()) {
            return false;
        }


	// Expired means strictly before the current time; a TTE equal to now is not yet expired.
	if (data_mgram.getTTE() < System.currentTimeMillis()) {
		return (true);
	}
	else {
	    return (false);
	}
    }
}
