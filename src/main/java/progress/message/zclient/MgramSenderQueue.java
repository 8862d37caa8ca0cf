package progress.message.zclient;

import java.io.UTFDataFormatException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import progress.message.util.DebugState;
import progress.message.util.IndexedListT;
import progress.message.util.PriorityQueue;

/**
 * This public class acts as the output queue for Mgrams being sent to the broker.
 * Besides the priority out queue, it keeps a BlockedDestList for each blocked
 * destination, holding the data event Mgrams for that destination until it resumes.
 */

public class MgramSenderQueue extends SenderQueue
{
   public MgramSenderQueue(OutQueue queue, PrioQueueLimiter limiter, IndexedListT trackingList, PrioQueueLimiter trackingLimiter) {
    super(queue, limiter, trackingList, trackingLimiter);

    if (DebugState.GLOBAL_DEBUG_ON)
      debugName("MgramSenderQueue");
  }

  // Returns "routing::subject", or just the subject when there is no routing.
  private String getDestinationKey(Mgram p_Mgram)
  {
    // The key must match the dstid passed to onBlock. For example, routing "r1" and subject "a.b"
    // give "r1::a.b". Empty routing gives "::a.b", and null routing gives "a.b". If the subject
    // cannot be decoded, null is returned.
    if (p_Mgram == null)
       return null;

    String dst = null;
    String rtdst = null;

    try 
    {
      dst = p_Mgram.getSubject();    
    }
    catch (UTFDataFormatException e)
    {
      e.printStackTrace();
    }
 
    if (dst == null)
       return null;

    String route = p_Mgram.getSidebandData().getRouting();

    if (route != null)
       rtdst = (route.equals("")? 
                new StringBuffer("::").append(dst).toString() :
                new StringBuffer(route).append("::").append(dst).toString());
    else 
       rtdst = dst;


    return rtdst;
  }

    /**
   * Removes and returns the head of the out queue for the given priority,
   * or null if there is none. The queue limiter is told of the reduced size.
     * 
   * @param pri the priority data queue from where to remove the head.
   * @return the Mgram or byte[] at the head of the queue, or null.
     */
  public synchronized Object dequeue(int pri) {
    Object obj  =  outQueue.dequeue(pri);

    if (obj == null)
       return null;

    // notify the PriorityQueueLimiter of a decrease in priority queue size
    int size = 0;
    int priority = 0;

    // The limiter tracks bytes per priority. For a byte[], the priority is read from its
    // PRIO_BYTE.
    if (obj instanceof Mgram) {
      Mgram mgram = (Mgram)obj;
      size = mgram.length();
      priority = mgram.m_prio;
    }
    else {
      byte[] pOut = (byte[])obj;
      size = pOut.length;
      priority = pOut[Mgram.PRIO_BYTE];     
    }

        // Undoes the amount enqueue added for this object.
        outLimiter.add(-size,priority);

    notifyAll(); 

    return obj;
  }

  /**
   * Removes and returns the head of the first non-empty out queue whose
   * priority is at or above pri, or null if there is none.
   * 
   * @param pri the priority of the first priority queue to check.
   * @return the Mgram or byte[] at the head of the queue, or null.
   */
  public synchronized Object dequeueAtOrAbove(int pri) {
    Object obj  =  outQueue.dequeueAtOrAbove(pri);

    if (obj == null)
       return null;

    int size = 0;
    int priority = 0;

    if (obj instanceof Mgram) {
      Mgram mgram = (Mgram)obj;
      size = mgram.length();      
      priority = mgram.m_prio;
    } 
    else { 
      byte[] pOut = (byte[])obj;
      size = pOut.length;   
      priority = pOut[Mgram.PRIO_BYTE];
    }
        outLimiter.add(-size,priority);



    notifyAll(); // wake threads waiting on this queue

    return obj;
  }

  /**
   * Enqueues an Mgram or buffer to the indicated priority of the out queue.
   * Data event Mgrams for a blocked destination go to that destination's
   * BlockedDestList instead, and are also tracked for nacking.
   *
   * @param obj the Mgram or byte[] to enqueue
   * @param pri the priority data queue to hold the obj.
   */
  public synchronized void enqueue(Object obj, int pri) throws EMgramFormatError 
  {
    if (obj instanceof Mgram) 
    {
      Mgram mgram = (Mgram)obj;
      // Data events are counted in the limiter and tracked in pendingQmsgs by m_guarTracking even
      // while held in a blocked list. A null key means the Mgram is neither queued nor counted.
      if(mgram.m_type == Mgram.QUEUE_NORMAL_TYPE) // data event
      {
        String dst = getDestinationKey(mgram);
        if (dst == null)
           return;

        // Data events use their own m_prio, while other objects use pri.
        if(blockedLists.containsKey(dst)) 
        {
          // blocked destinations are held in their BlockedDestList
          // rather than the main out/priority queue
          ((BlockedDestList)blockedLists.get(dst)).addUnsent(mgram);
        }
        else
        {
	  outQueue.enqueue(mgram, mgram.m_prio);
        }

        int size = mgram.length();

        int priority = mgram.m_prio;
		outLimiter.add(size,priority);

        // appendNoDup keeps one entry per tracking id if the same Mgram is enqueued again.
        pendingQmsgs.appendNoDup(mgram.m_guarTracking, mgram);                                                         
        pendingLimiter.add(size,priority);
      }
      else 
	  {
	    outQueue.enqueue(obj, pri);

	    outLimiter.add(mgram.length(),pri);
      }
    }
    else 
    {
      byte[] p_Pout = (byte[])obj;
      int size = p_Pout.length;

		outQueue.enqueue(obj, pri);
		outLimiter.add(size,pri);
	}

    notifyAll();
  }

  /**
   * Handles a nack for the tracked Mgram with the given id. If its destination
   * is blocked and not resuming, the Mgram is kept in the destination's nack
   * list; otherwise it is put back on the out queue.
   *
   * @param p_NackId the tracking id of the nacked Mgram
   */
  public synchronized void nack(long p_NackId) {
    if (debugEnabled)
       debug("Nack for " + p_NackId);

    // Only Mgrams still in pendingQmsgs can be nacked. The entry is left in place here.
    Mgram mgr = (Mgram) pendingQmsgs.get(p_NackId);
    if (mgr == null)  // no tracked message with this id
       return;

    String dstid = getDestinationKey(mgr);

    if (dstid == null)
       return;

    BlockedDestList bdl = (BlockedDestList)blockedLists.get(dstid);

    if (bdl != null) {
      // Locks are taken as this, then the BlockedDestList, the same order used by onResumeBegin
      // and onResumeComplete.
      synchronized(bdl) {
      // While resuming, the nack list has already been drained by onResumeBegin, so a late nack
      // goes straight to the out queue.
      if(bdl.isResuming() ) {
      if (debugEnabled)
         debug("Processing NACK of " + p_NackId + " while resuming, reenqueue ");

		outQueue.enqueue(mgr, mgr.m_prio);
		outLimiter.add(mgr.length(),mgr.m_prio);
      }
      else {
		bdl.addNacked(mgr);
		// Held nacks are counted in the limiter now, so onResumeBegin re-enqueues them without
		// adding again.
		outLimiter.add(mgr.length(),mgr.m_prio);
      }
      }
    }
    else {
      if (debugEnabled)
         debug("Nacked while unblocked: " + mgr.m_guarTracking) ;

      outQueue.enqueue(mgr, mgr.m_prio);
      outLimiter.add(mgr.length(),mgr.m_prio);
    }
  }

  /**
   * Adds a newly blocked destination. Moves all data event Mgrams for the
   * destination from the out queue into the BlockedDestList associated
   * with the destination.
   *
   * @param dstid the destination id (name of the destination)
   * @param isRQ an indicator of whether the destination is a routing queue
   */
  public synchronized void onBlock(String dstid, boolean isRQ) throws EMgramFormatError
  {
    if(debugEnabled)
      debug("onBlock - dest = " + dstid + ", rt = " + isRQ);

    BlockedDestList bdl = (BlockedDestList)blockedLists.get(dstid);

    if(bdl == null) {
        bdl = new BlockedDestList(dstid);
        blockedLists.put(dstid,bdl);
    }

    if(isRQ){
        bdl.setForRoutingQueue();
    }

    // The whole out queue is drained. Data events for dstid move to the unsent list, and
    // everything else is parked here and put back. The limiter is unchanged, because moved Mgrams
    // stay counted.
    PriorityQueue rebuilt = new PriorityQueue(outQueue.getNumPriorities());
    Object obj = null;
    Mgram mgr  = null;

    while(!outQueue.isEmpty()) {
      obj = outQueue.dequeue();

      if(obj == null)
         continue;

      if(obj instanceof Mgram){
         mgr = (Mgram)obj;

         if (mgr.m_type == Mgram.QUEUE_NORMAL_TYPE) { // data event
             String d = getDestinationKey(mgr);

           if (d == null) {

             continue;
           }

           if(d.equals(dstid)) {                  // now blocked: hold it as unsent until resume is complete
             bdl.addUnsent(mgr);
           }
           else {
	     rebuilt.enqueue(mgr,mgr.m_prio);
           }
        }
	    else{
           rebuilt.enqueue(mgr, mgr.m_prio);
        }
      }
      else {
        byte[] data = (byte[])obj;
	    rebuilt.enqueue(obj,data[Mgram.PRIO_BYTE]);
      }
    }

    // need to put back the non-blocked dest items
    // insert back into outlet queue
    Object end = null;
    int priority  = 0;
    while (!rebuilt.isEmpty()) {
        end = rebuilt.dequeue();

        if (end instanceof Mgram) {
            mgr = (Mgram)end;
            priority = mgr.m_prio;            
        }
        else {
            byte[] data = (byte[])end;
            priority   = data[Mgram.PRIO_BYTE];
        }

        // byte[] items are re-enqueued at the priority stored in their PRIO_BYTE.
        outQueue.enqueue(end, priority);
    }
  }

  /**
   * Marks the indicated blocked destination as resuming and puts its
   * nacked Mgrams back on the out queue.
   * 
   * @param dstid the name of the destination to start resuming
   * @param isRR an indicator of whether the destination is a routing queue
   */
  public synchronized void onResumeBegin(String dstid, boolean isRR) {

    if (debugEnabled)
       debug("begin resume: dest = " + dstid + ", forRQ = " + isRR);

    BlockedDestList bdl = (BlockedDestList)blockedLists.get(dstid);

    if (bdl != null) {
      synchronized(bdl){
        // Set before restoring nacks, so nacks arriving during the resume are re-enqueued directly
        // by nack.
        bdl.setResuming(true);                 // set resume in progress marker
        // The restore order is whatever buildOrderedNackStack's stack yields when popped.
        Stack nackBuffer = bdl.buildOrderedNackStack();
        Mgram pMgr = null;
      
        while (!nackBuffer.isEmpty()) {
          pMgr = (Mgram)nackBuffer.pop();

          if(debugEnabled)
             debug("Restoring nacked: " + pMgr.m_guarTracking);

            outQueue.enqueue(pMgr, pMgr.m_prio);
        }
      }
    }
  }

  /**
   * Removes the indicated destination from the blocked destinations and
   * moves its unsent Mgrams to the out queue at their respective priorities.
   * 
   * @param dstid the name of the destination that finished resuming
   * @param isRR an indicator of whether the destination is a routing queue
   */
  public synchronized void onResumeComplete(String dstid, boolean isRR) {
    if (debugEnabled)
       debug("onResumeComplete() - dest = " + dstid + ", forRQ = " + isRR);

    // Removed before draining, so later data events for this key go straight to the out queue.
    BlockedDestList bdl = (BlockedDestList)blockedLists.remove(dstid);

    if (bdl != null) {
	  synchronized(bdl){
        bdl.setResuming(false);
        Stack unsentBuffer = bdl.buildOrderedUnsentStack();

        while (!unsentBuffer.isEmpty()) {
          Mgram pMgr = (Mgram)unsentBuffer.pop();
          outQueue.enqueue(pMgr, pMgr.m_prio);
        }
      }      
    } 
  }


    /**
	 *  Gets the expired msgs for this connection
	 *
	 *@return    vector of msgs that are expired on this connection
	 */
    public Vector getExpiredMsgs()
	{
		// get expired msgs from the out queue
		Vector expiredMsgs = outQueue.getExpiredMsgs();

		// check also the blocked dest msgs that have not yet been sent
		// and remove them from the internal lists
		if (!blockedLists.isEmpty())
		{
	    	// This method is not synchronized on the queue. The blocked map is guarded by its own
	    	// monitor while iterating, and each list by its own.
	    	synchronized(blockedLists)
	    	{
				Mgram aMsg = null;
				Stack  undeliveredBuffer = null;
				
				for (Enumeration e = blockedLists.elements(); e.hasMoreElements();)
				{
		    		BlockedDestList nextDest = (BlockedDestList) e.nextElement();
		    		synchronized(nextDest)
		    		{
						// get the nacked messages
						undeliveredBuffer = nextDest.buildOrderedNackStack();
	
						while(!undeliveredBuffer.isEmpty())
						{
					    	aMsg = (Mgram) undeliveredBuffer.pop();
	
					    	// Only add this message if it is expired
							if (isMsgExpired(aMsg))
					    		expiredMsgs.addElement(aMsg);
							else
								nextDest.addNacked(aMsg);

						} //end while aMsg is on the nack list
	
						// get the unsent messages
						undeliveredBuffer = nextDest.buildOrderedUnsentStack();

						while(!undeliveredBuffer.isEmpty())
						{
					    	aMsg = (Mgram) undeliveredBuffer.pop();
	
					    	// Only add this message if it is expired
							if (isMsgExpired(aMsg))
					    		expiredMsgs.addElement(aMsg);
							else
								nextDest.addUnsent(aMsg);

					    } //end while aMsg is on the unsent list
	
					}	// end section sync'd over BlockedDestList
	    		} //end for each blocked destination

			} // end section sync'd over blockedLists

    	}

		return expiredMsgs;
    }// end getExpiredMsgs()

    /**
	 *  The element of the queue is expired if it is a mgram and
	 *  it has expired. 
	 *
	 *@param  obj  The candidate for expiration
	 *@return  true if this object has expired, false otherwise.
	 */
    public boolean isMsgExpired(Object obj)
	{
		// obj must be an Mgram. Blocked lists hold only Mgrams.
		Mgram mgObj = (Mgram) obj;

		if (!mgObj.isTTE())
	    	return false;
		else
		{
	    	// TTE is an absolute time in milliseconds, compared with the current clock.
	    	long expireTime = mgObj.getTTE();

	    	if (expireTime < System.currentTimeMillis())
				return true;
	    	else
				return false;
		}
    }//end isMsgExpired()
}
