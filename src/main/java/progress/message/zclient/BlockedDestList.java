package progress.message.zclient;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Stack;
import java.util.Vector;

/**
 * The messages (Mgrams or PayloadWrappers) held back for one destination that the broker has
 * blocked: those not yet sent and those the broker nacked. Each build method empties its list
 * into a stack whose top is the lowest tracking number, so popping the stack gives the messages
 * in the order they were first sent.
 */
class BlockedDestList
{
    private static final Comparator byTracking = new Comparator()
    {
        public int compare(Object a, Object b)
        {
            long ta = tracking(a);
            long tb = tracking(b);
            // Compared explicitly, because subtracting the longs could overflow the int result.
            return ta < tb ? -1 : (ta == tb ? 0 : 1);
        }
    };

    private Vector unsent = new Vector();
    private Vector nacked = new Vector();
    private boolean resuming;

    /**
     * @param dest the blocked destination; its messages are held in the order they come
     */
    BlockedDestList(String dest)
    {
    }

    void addUnsent(Object msg)
    {
        unsent.addElement(msg);
    }

    void addNacked(Object msg)
    {
        nacked.addElement(msg);
    }

    Stack buildOrderedUnsentStack()
    {
        return buildOrderedStack(unsent);
    }

    Stack buildOrderedNackStack()
    {
        return buildOrderedStack(nacked);
    }

    private static Stack buildOrderedStack(Vector list)
    {
        Object[] msgs;
        // Vector methods lock on the Vector, so a message added meanwhile ends up either in the
        // returned stack or left in the list, never both and never lost.
        synchronized (list)
        {
            msgs = list.toArray();
            list.removeAllElements();
        }
        // The sort is stable, so equal tracking numbers keep the order they were added.
        Arrays.sort(msgs, byTracking);
        Stack stack = new Stack();
        // Pushed from the highest down, so the lowest ends on top. Tracking 7, 3, 5 pops as 3, 5,
        // 7.
        for (int i = msgs.length - 1; i >= 0; i--)
            stack.push(msgs[i]);
        return stack;
    }

    private static long tracking(Object msg)
    {
        // Anything that is not an Mgram is cast to PayloadWrapper; any other type throws
        // ClassCastException.
        if (msg instanceof Mgram)
            return ((Mgram)msg).m_guarTracking;
        return ((PayloadWrapper)msg).getTrackingNum();
    }

    boolean isResuming()
    {
        return resuming;
    }

    void setResuming(boolean resuming)
    {
        this.resuming = resuming;
    }

    /**
     * A routing queue's list is held like any other.
     */
    void setForRoutingQueue()
    {
    }

    /**
     * Drops every message held.
     */
    void emptyBlockedList()
    {
        unsent.removeAllElements();
        nacked.removeAllElements();
    }
}
