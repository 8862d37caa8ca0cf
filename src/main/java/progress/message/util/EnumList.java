/*
 * Walks the bucket array of a LongHashTable and follows each bucket's ListItem chain before moving
 * to the next bucket. hasMoreElements skips empty buckets to find the next item, which nextElement
 * then returns and steps past.
 */
package progress.message.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the keys (as Long) or the data of a LongHashTable, bucket by bucket.
 */
class EnumList implements Enumeration
{
    private ListItem[] buckets;
    private boolean keys;
    private int bucket;
    private ListItem item;

    EnumList(LongHashTable t, boolean keys)
    {
	buckets = t.HTab;
	this.keys = keys;
    }

    public boolean hasMoreElements()
    {
	while (item == null && bucket < buckets.length)
	    item = buckets[bucket++];
	return item != null;
    }

    public Object nextElement()
    {
	if (!hasMoreElements())
	    throw new NoSuchElementException();
	ListItem i = item;
	item = i.next;
	return (keys ? (Object) new Long(i.key) : i.data);
    }
}
