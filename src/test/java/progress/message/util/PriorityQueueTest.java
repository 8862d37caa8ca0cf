/*
 * Checks the ordering rules of PriorityQueue and Queue and the key lookups of IntVectorTable. Each
 * test builds its structure fresh and walks it through a fixed sequence of calls. The result of
 * every step is asserted in turn.
 */
package progress.message.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The queue rules the sender, the envelope dispatch and the JMS consumers rest on, and the table
 * that caches the dispatch's subject lookups.
 */
public class PriorityQueueTest {

    @Test
    public void highestBandFirstAndFifoWithinABand() {
        // 13 bands, numbered 0 to 12; items go into bands 0, 4 and 12.
        PriorityQueue q = new PriorityQueue(13);
        q.enqueue("low1", 0);
        q.enqueue("mid1", 4);
        q.enqueue("high", 12);
        q.enqueue("mid2", 4);
        q.enqueue("low2", 0);
        assertEquals(5, q.getEnqueued());
        // Only band 12 holds anything at or above 4, so high comes first even though it was not
        // enqueued first.
        assertEquals("high", q.dequeueAtOrAbove(4));
        // dequeue with a band takes from that band only: band 0 gives low1, its oldest item, and
        // the empty band 7 gives null although other bands still hold items.
        assertEquals("low1", q.dequeue(0));
        assertNull(q.dequeue(7));
        assertEquals("mid1", q.dequeue());
        // mid2 is found in band 4; the next call gives null because only band 0, below 1, still
        // holds anything.
        assertEquals("mid2", q.dequeueAtOrAbove(1));
        assertNull(q.dequeueAtOrAbove(1));
        assertEquals("low2", q.dequeue());
        assertTrue(q.isEmpty());
        assertNull(q.dequeue());
        // A queue that has been emptied still accepts and returns new items.
        q.enqueue("again", 3);
        assertEquals("again", q.dequeueAtOrAbove(0));
    }

    @Test
    public void queueKeepsOrderAcrossWrapAndGrowth() {
        Queue q = new Queue();
        for (int i = 0; i < 10; i++)
            q.enqueue(Integer.valueOf(i));
        for (int i = 0; i < 10; i++)
            q.dequeue();
        // head and tail now sit mid-array: these wrap, then the array grows
        for (int i = 0; i < 40; i++)
            q.enqueue(Integer.valueOf(i));
        // prepend places an item ahead of the 40 already waiting, so it is dequeued first.
        q.prepend("first");
        assertEquals(41, q.size());
        assertEquals("first", q.dequeue());
        for (int i = 0; i < 40; i++)
            assertEquals(Integer.valueOf(i), q.dequeue());
        assertTrue(q.isEmpty());
        assertNull(q.dequeue());
    }

    @Test
    public void aTableFindsItsKeysAfterAnotherKeyIsRemoved() {
        IntVectorTable t = new IntVectorTable();
        // Keys are int arrays, and negative values are allowed; every call here passes the same
        // second argument, x.
        t.put(new int[] {1, -1}, "a", "x");
        t.put(new int[] {3}, "b", "x");
        t.put(new int[] {2}, "c", "x");
        // Removing {3} must not hide {2}, {1, -1} or keys added later. {3, 3} is a different key
        // from {3}, so {3} stays absent.
        assertEquals("b", t.remove(new int[] {3}, "x"));
        t.put(new int[] {-1, 2}, "d", "x");
        t.put(new int[] {3, 3}, "e", "x");
        assertEquals("c", t.get(new int[] {2}, "x"));
        assertEquals("a", t.get(new int[] {1, -1}, "x"));
        assertNull(t.get(new int[] {3}, "x"));
    }
}
