package progress.message.zclient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.util.DebugState;
import progress.message.util.IndexedListT;

/**
 * Base class for <code>SenderQueue</code> implementations.
 */
public abstract class SenderQueue extends DebugObject {
    /**
     * Holds BlockedDestList values. Any entry present counts as outgoing work in
     * checkForOutgoingMsgs.
     */
    Hashtable blockedLists;

    OutQueue outQueue;
    PrioQueueLimiter outLimiter;

    IndexedListT pendingQmsgs;
    PrioQueueLimiter pendingLimiter;

    public SenderQueue(OutQueue outQ,
                PrioQueueLimiter outLimit,
                IndexedListT pendingQmsgs,
                PrioQueueLimiter pendingLimit) {

            // A debug name is given only when global debugging is on; otherwise null.
            super(DebugState.GLOBAL_DEBUG_ON ? "SenderQueue": null);
        outQueue = outQ;
        outLimiter = outLimit;
        this.pendingQmsgs = pendingQmsgs;
        pendingLimiter = pendingLimit;
        blockedLists = new Hashtable();
    }

    /**
     * Check to see if one or more queues
     * contain messages<BR>
     *
     */

    public synchronized boolean checkForOutgoingMsgs() {
        // A blocked list counts as pending output even if it holds nothing, since only the table's
        // emptiness is checked. pendingQmsgs is not considered.
        if(! outQueue.isEmpty()||! blockedLists.isEmpty())
            return true;
        return false;
    }
    /**
     * Dequeue the oldest message with the given priority
     */

    public abstract Object dequeue(int prio);

    /**
     * Dequeue the oldest message with a priority at least as high
     * as the specified priority.
     */

    public abstract Object dequeueAtOrAbove(int prio);

    /**
     * Empty the out queue completely
     *
     */

    public synchronized void dumpOutQueue() {
        // Each blocked list is removed from the table and emptied, so the table ends up empty.
        if (! blockedLists.isEmpty()) {
            for (Enumeration e = blockedLists.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                BlockedDestList bd =
                    (BlockedDestList)blockedLists.remove(key);
                bd.emptyBlockedList();
            }
        }
        // outQueue is drained under its own lock as well as this one. The limiter is reset only
        // afterwards, so its count is not cleared while messages remain. Pending messages and
        // their limiter are left untouched.
        synchronized(outQueue) {
            while (! outQueue.isEmpty())
                outQueue.dequeue();
        }
        outLimiter.reset();
    }

    /**
     * Enqueue message
     *
     */

    public abstract void enqueue(Object msg, int prio) throws Exception;

    /**
     * Get a list of expired messages
     *
     */

    public abstract Vector getExpiredMsgs();

    /**
     * Check whether a message has expired
     */

    public abstract boolean isMsgExpired(Object msg);

    /**
     * Handle nack
     *
     */

    public abstract void nack(long seqNum) throws Exception;

    /**
     * Handle a block request, per destination
     *
     */

    public abstract void onBlock(String destAddr, boolean isTempQ)
                                                            throws Exception;

    /**
     * Handle a resume request begin, per destination
     *
     */

    public abstract void onResumeBegin(String destAddr, boolean isTempQ);

    /**
     * Handle a resume request complete, per destination
     *
     */

    public abstract void onResumeComplete(String destAddr, boolean isTempQ);

    /**
     * Restore previous pending queue messages and their limiter
     */

    public synchronized void restorePendingQmsgs(IndexedListT savedPendingQmsg,
                                    PrioQueueLimiter savedPendingLimiter) {
        // List and limiter are swapped together under this object's lock so the pair always
        // matches.
        pendingQmsgs = savedPendingQmsg;
        pendingLimiter = savedPendingLimiter;
    }
}
