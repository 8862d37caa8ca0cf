package progress.message.zclient;

import java.util.Date;

import progress.message.util.PriorityQueue;

/**
 * Priority queue of outgoing payloads whose elements can expire.
 */
public class OutQueue extends ExpirationPriorityQueue
{
    /**
     * Creates a new OutQueue with the given number of priorities.
     * 
     * @param numPriorities
     *            number of priority levels supported.
     */
    public OutQueue(int numPriorities)
    {
        super(numPriorities);
    }

    
    /**
     * Tests whether the payload contained in a queue element is expired.
     * 
     * @param pqe
     *            the queue element to check for expiration.
     * @return true if the payload has expired
     */
    protected boolean isElementExpired(PriorityQueue.PriorityQueueElement pqe)
    {
        // Expiry depends only on the payload. See isMsgExpired.
        return isMsgExpired(pqe.getPayload());
    }
    
    public int getNumPriorities()
	{
		return numPriorities;
	}

    
    /**
     * Tests to see if the content object is a payload that has expired.
     * 
     * @param obj
     *            the payload to check for expiration. Could be an Envelope,
     *            PayloadWrapper, or an Mgram.
     * @return true if the content object is expired.
     */
    public boolean isMsgExpired(Object obj)
    {
        // Expiry times are absolute milliseconds. Zero means no expiry for every payload kind.
        // Other payload types, including byte[], never expire.
        if (obj instanceof Mgram)
        {
            Mgram mgObj = (Mgram) obj;
            // the element of the queue is expired if the mgram's is expired
            if(mgObj.isTTE())
            {
	            long expired = mgObj.getTTE();
	            long timeNow = System.currentTimeMillis();
	            
	            // The comparison is strict, so a payload whose time equals now is not yet expired.
	            if (expired != 0 && expired < timeNow)
	                return true;
            }

        }
        else if (obj instanceof PayloadWrapper)
        {
            long expired = ((PayloadWrapper) obj).getExpirationTime();
            long timeNow = System.currentTimeMillis();

            if (expired != 0 && expired < timeNow)
                return true;
        }
        else if (obj instanceof Envelope)
        {
            // getLabel() is dereferenced, so an Envelope payload must have a label.
            Date envTTE = ((Envelope) obj).getLabel().getExpiration();

            // An envelope without an expiration date never expires.
            if (envTTE != null)
            {
                long envExpired = envTTE.getTime();
                long timeNow = System.currentTimeMillis();

                if (envExpired != 0 && envExpired < timeNow)
                    return true;
            }
        }
        return false;
    }// isMsgExpired
}
