package progress.message.zclient;

import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import progress.message.util.DebugState;
import progress.message.util.IndexedListT;
import progress.message.util.PriorityQueue;

/**
 * This is a variant of the SenderQueue class that keeps track of the
 * length of messages enqueued so the queue limiter can be decremented as
 * messages are dequeued for sending.
 */
public class PayloadSenderQueue extends SenderQueue
  {

  /**
   * The two limiters passed here are adjusted by this class by each payload's byte length. The
   * main limiter counts every enqueued payload, and the pending limiter counts only NACKable ones.
   */
  public PayloadSenderQueue(		OutQueue outQueue,
														PrioQueueLimiter outLimiter,
														IndexedListT pendingQmsgs,
														PrioQueueLimiter pendingLimiter)
    {
    super(outQueue, outLimiter, pendingQmsgs, pendingLimiter);
    if (DebugState.GLOBAL_DEBUG_ON)
			debugName("PayloadSenderQueue");
    }


  /**
   * Dequeues a payload at the given priority.  Once dequeued, the main
   * queue limiter is decremented.
   *
   * @return The payload, or null if none is available.
   */
  public synchronized Object dequeue(int priority)
    {
    // Every entry this class puts on outQueue is a PayloadWrapper, so the cast holds for anything
    // enqueued through these methods.
    PayloadWrapper pw = (PayloadWrapper)outQueue.dequeue(priority);
    if (pw == null)
      return null;

		Object payload = pw.getPayload();
		if (payload == null)
			return null;

    // Decrement the main queue limiter.
    outLimiter.add(-pw.getLength(), priority);

    // Wakes any threads waiting on this queue's monitor now that an entry and its bytes have left
    // the queue.
    notifyAll();
    return payload;
    }


  /**
   * Dequeues a payload at or above the given priority.
   *
   * @return The payload, or null if none is available.
   */
  public synchronized Object dequeueAtOrAbove(int priority)
    {
    PayloadWrapper pw = (PayloadWrapper)outQueue.dequeueAtOrAbove(priority);
    if (pw == null)
      return null;

    
		Object payload = pw.getPayload();
		if (payload == null)
			return null;

		notifyAll();
    return payload;
    }


  /**
   * Enqueues a payload for sending.
   *
	 * @param payload Payload object to enqueue.
	 * @param priority Priority at which the payload is to be enqueued.
   */
  public synchronized void enqueue(Object payload, int priority) throws Exception
    {
		// A zero tracking number and expiration and a null destination are fallbacks only. Mgram
		// and Envelope payloads supply their own values, and an expiration of 0 means the payload
		// never expires.
		enqueue(payload, priority, 0, 0, null);
    }


  /**
   * Enqueues a payload for sending.
   *
	 * @param payload Payload object to enqueue.
	 * @param priority Priority at which the payload is to be enqueued.
	 * @param trackingNum The qmgr tracking number carried by this payload
	 * @param expirationTime Expiration time of any queue message wrapped in this payload.
	 * @param dest Destination or routing name of the queue message, if any.
    */
  public synchronized void enqueue(Object payload,
																	 int priority,
																	 long trackingNum,
																	 long expirationTime,
																	 String dest)
    {
		// The wrapper fixes the length once, so later limiter decrements subtract exactly what is
		// added here.
		PayloadWrapper pw = new PayloadWrapper(payload,
																					 priority,
																					 trackingNum,
																					 expirationTime,
																					 dest);

    // NACKable payloads are also recorded in pendingQmsgs by tracking number so nack() can find
    // them again. They are counted in both the main and the pending limiter.
    if (pw.isNackable())
      {
      // Add this queue message to the pending message tracking system.
      BlockedDestList bl = (BlockedDestList)
				blockedLists.get(pw.getDestination());
      // For a blocked destination the payload is parked in its blocked list instead of the output
      // queue. It is still counted in outLimiter, so flow control keeps seeing those bytes.
      if (bl != null)
				bl.addUnsent(pw);
			else
				outQueue.enqueue(pw, pw.getPriority());
	    outLimiter.add(pw.getLength(), pw.getPriority());

      pendingQmsgs.appendNoDup(pw.getTrackingNum(), pw);
      pendingLimiter.add(pw.getLength(), pw.getPriority());
      }
    else
      {
      // Non-queue messages go straight to the output queue.
      outQueue.enqueue(pw, priority);
	    // Both the queue slot and the limiter use the caller's priority here. For an Mgram or
	    // Envelope this may differ from pw.getPriority(), so a later dequeue(priority) must use
	    // the same value for the limiter to balance.
	    outLimiter.add(pw.getLength(), priority);
			}
    notifyAll();
    }


	/**
	 * Gets all the messages that have expired locally, both in the main
	 * queue and in the blocked destination lists.
   *
	 * @return Vector of all messages that have expired.
   */
  public Vector getExpiredMsgs()
		{
    // Get the expired messages in the main queue.
    Vector ev = outQueue.getExpiredMsgs();

		PayloadWrapper pw;

		// Each blocked list is rebuilt under its own lock: every parked message is popped off, and
		// only the unexpired ones are added back. Expired ones are returned to the caller and stay
		// out of the list.
		if (!blockedLists.isEmpty())
			synchronized (blockedLists)
				{

				Stack ostack=null, wstack=null;
				Enumeration e = blockedLists.elements();

				// Look at NACKed and unsent messages in the bl and see if they have
				// expired.
				while (e.hasMoreElements())
					{
					BlockedDestList bl = (BlockedDestList)e.nextElement();
					synchronized (bl)
						{
						// NACKs
						ostack = bl.buildOrderedNackStack();
						while (!ostack.isEmpty())
							{
							pw = (PayloadWrapper)ostack.pop();
							if (isMsgExpired(pw))
								ev.addElement(pw);
							else
								bl.addNacked(pw);
							}

						// Unsent's
						wstack = bl.buildOrderedUnsentStack();
						while (!wstack.isEmpty())
							{
							pw = (PayloadWrapper)wstack.pop();
							if (isMsgExpired(pw))
								ev.addElement(pw);
							else
								bl.addUnsent(pw);
							}
						}
					}
				}

    return ev;
		}


  /**
	 * Tells whether the wrapped payload's expiration time has passed.
   */
  public boolean isMsgExpired(Object payload)
    {
		PayloadWrapper pw = (PayloadWrapper)payload;
    // Zero means no expiration. Otherwise it is compared with wall-clock milliseconds: expiration
    // 1000 with the clock at 1001 is expired, but at 1000 it is not.
    if (pw.getExpirationTime() == 0)		// no expiration set
      return false;
    else
      return ((pw.getExpirationTime() < System.currentTimeMillis()) ? true : false);
    }


  /**
   * Look up the indicated message in the pending msgs table.  If its
   * destination is blocked, the payload is added to the blocked list's
   * NACKed messages, or re-queued if that destination is already resuming.
   * Otherwise, it is appended to the output queue for delivery to
   * its destination.
   *
	 * @param tracking The qmgr tracking number of the payload/message to nack.
   * @throws Exception
	 */
  public synchronized void nack(long tracking)
    throws Exception
    {
		// An unknown tracking number is ignored.
		PayloadWrapper pw = (PayloadWrapper)pendingQmsgs.get(tracking);
    if (pw == null)
      return;

    String cMsgDest = pw.getDestination();
		BlockedDestList bl = (BlockedDestList)blockedLists.get(cMsgDest);
    if (bl != null)
      {
			synchronized (bl)
				{
				// The parked NACKs were already flushed by onResumeBegin, and onResumeComplete
				// only flushes unsent messages. A NACK parked now would therefore not be sent, so
				// it goes straight to the output queue.
				if (bl.isResuming())
					{
					// Re-deliver the nack to the queue if it's already
					// resuming.
					outQueue.enqueue(pw, pw.getPriority());
					// The length is added back because dequeue() subtracted it when the payload
					// was sent.
					outLimiter.add(pw.getLength(), pw.getPriority());
					}
	      else
					{
					bl.addNacked(pw);
					outLimiter.add(pw.getLength(), pw.getPriority());
					}
				} // synchronized (bl)
      }
    else
      {
			outQueue.enqueue(pw, pw.getPriority());
 	    outLimiter.add(pw.getLength(), pw.getPriority());
			}
    }


  /**
   * Use this to set the specified destination into block mode.
   *
	 * @param cDest The name of the destination (direct or via a named router)
   * whose message flow is to be blocked.
	 * @param forRoutingQueue A boolean flag indicating if the block call is
   * for a routing queue.
   * @throws Exception
   */
  public synchronized void onBlock(String cDest, boolean forRoutingQueue)
		throws Exception
    {
		// The blocked list is created on first block, and a repeated block of the same destination
		// reuses it.
		BlockedDestList bl = (BlockedDestList)blockedLists.get(cDest);
    if (bl == null)
      {
			bl = new BlockedDestList(cDest);
			blockedLists.put(cDest, bl);
      }
    if (forRoutingQueue)
			bl.setForRoutingQueue();

    // Scan through the main queue completely and sort all the queue
    // messages destined for the named destination.
		PriorityQueue tempQueue = new PriorityQueue(outQueue.getNumPriorities());
		PayloadWrapper pw;
    // The whole queue is drained. Matching NACKable payloads move to the blocked list and all
    // others wait in tempQueue. The limiter is unchanged because the moved bytes stay counted.
    while (!outQueue.isEmpty())
      {
			pw = (PayloadWrapper)outQueue.dequeue();
      // Filter out non-NACKable payloads.
			if (pw.isNackable())
				{
				// This is an exact string match, so a routed destination only matches the compound
				// "router::queue" form built by PayloadWrapper.
				if (pw.getDestination().equals(cDest))
					bl.addUnsent(pw);
				else
					tempQueue.enqueue(pw, pw.getPriority());
				}
			else
				tempQueue.enqueue(pw, pw.getPriority());
			}

    // Re-populate this temp queue into the main queue.
    while (!tempQueue.isEmpty())
      {
			// Copying back in dequeue order keeps the remaining entries in the order the queue
			// yields them.
			pw = (PayloadWrapper)tempQueue.dequeue();
			outQueue.enqueue(pw, pw.getPriority());
      }
    } // onBlock


  /**
   * Use this to begin resumption of a specified destination from block mode.
   *
	 * @param cDest The name of the destination (direct or via a named router)
   */
  public synchronized void onResumeBegin(String cDest, boolean isTempQ)
    {
		BlockedDestList bl = (BlockedDestList)blockedLists.get(cDest);
    if (bl != null)
      {
			synchronized (bl)
				{
				// From here on nack() for this destination enqueues directly instead of parking.
				bl.setResuming(true);
	
				// NACKs need immediate attention -- put in priority queue quickly.
				Stack nacks = bl.buildOrderedNackStack();
				while (!nacks.isEmpty())
					{
					PayloadWrapper pw = (PayloadWrapper)nacks.pop();
					outQueue.enqueue(pw, pw.getPriority());
					}
				}
      }
    }


  /**
   * Use this to complete the resumption of a specified destination from block mode.
   *
	 * @param cDest The name of the destination (direct or via a named router)
   */
  public void onResumeComplete(String cDest, boolean isTempQ)
    {
		// Removing the list first means later enqueue() calls for this destination go straight to
		// the output queue.
		BlockedDestList bl = (BlockedDestList)blockedLists.remove(cDest);
    if (bl != null)
      {
			synchronized (bl)
				{
				bl.setResuming(false);
				
				// Reinsert the unsent msgs for the specified destination into
				// the output queue, in their original delivery order.
				Stack unsentStack = bl.buildOrderedUnsentStack();
				while (!unsentStack.isEmpty())
					{
					PayloadWrapper pw = (PayloadWrapper)unsentStack.pop();
					outQueue.enqueue(pw, pw.getPriority());
					}
				} // synchronized (bl)
      } // if (bl...) ...
    }


  } // PayloadSenderQueue
