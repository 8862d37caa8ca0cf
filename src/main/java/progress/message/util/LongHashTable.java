/*
 * Maps long keys to values with separate chaining in a power-of-two bucket array; int and Object
 * keys are funnelled into the long methods, an Object by its hashCode alone, so objects with equal
 * hash codes share one entry. put doubles the array once the count passes the threshold, and
 * remove halves it when the table is large but sparse. Both rehash by relinking the existing chain
 * items and then retry themselves. Items unlinked by remove may be kept in a free pool that
 * newItem draws on before allocating.
 */
package progress.message.util;

import java.io.Serializable;
import java.util.Dictionary;
import java.util.Enumeration;

public class LongHashTable extends Dictionary implements Cloneable, Serializable
{
    /* auto-resizing members */
    private static final int DEFAULT_CAPACITY = 101;
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;
    /**
     * Static, so every constructor call overwrites the one floor that all instances use when
     * deciding to shrink.
     */
    private static int minCapacity;

    public int m_capacity;
    private float loadFactor;
    private int threshold;

    private int m_count;
    public ListItem [] HTab;

    /* free pool members */
    private ListItem m_freeItems;
    /**
     * m_freeItems heads a chain of spare items linked through next; m_freeCount is its length,
     * which remove keeps bounded.
     */
    private int m_freeCount;

    public LongHashTable()
    {
	this(DEFAULT_CAPACITY, DEFAULT_LOAD_FACTOR);
    }

    public LongHashTable(int capacity)
    {
	this(capacity, DEFAULT_LOAD_FACTOR);
    }

    public LongHashTable(int capacity, float lf)
    {
	// Rounds up to a power of two of at least 4 so that a bitmask can pick buckets; the default
	// 101 gives 128 buckets and a threshold of 96.
	minCapacity = m_capacity = tableSizeFor(capacity);
	loadFactor = lf;
	threshold = (int) (m_capacity * loadFactor);

	HTab = new ListItem[m_capacity];
    }

    public synchronized void clear()
    {
	ListItem [] items = HTab;

	// Empties every bucket but keeps the current capacity and the free pool.
	for(int i = 0; i < m_capacity; i++)
	{
	    items[i] = null;
	}

	HTab = items;
	m_count = 0;
    }

    public synchronized Object clone(){
        // The copy gets the same capacity and load factor, and each bucket's head item is cloned
        // through ListItem.clone; its free pool starts empty.
        LongHashTable t = new LongHashTable(m_capacity, loadFactor);
        ListItem [] items = new ListItem[m_capacity];
        
        for(int bucket = 0; bucket < m_capacity; bucket++){
            ListItem item = HTab[bucket];
            items[bucket] = (item != null ? (ListItem)item.clone() : null);
        }
        
        t.HTab = items;
        t.m_count = m_count;
        
        return(t);
    }
    
    public synchronized boolean contains(Object value)
    {
	// Linear scan of every bucket, comparing stored values with equals.
	for(int i = 0; i < m_capacity; i++)
	{
	    for(ListItem node = HTab[i]; node != null; node = node.next)
	    {
		if(node.data.equals(value)) 
		{
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * containsKey with [int] key
     */
    public boolean containsKey(int key)
    {
    	return containsKey((long) key);
    }

    /**
     * containsKey with [long] key
     */
    public boolean containsKey(long key)
    {
        // A key stored with a null value reads as absent.
        return get(key) != null;
    }

    /**
     * containsKey with [Object] key
     */
    public boolean containsKey(Object key)
    {
        // Goes by hashCode alone, widened from int to long.
        return containsKey(key.hashCode());
    }

    public synchronized Enumeration elements()
    {
	return new EnumList(this, false);
    }
	    
    private int tableSizeFor(int cap) {
        // Starts at 2 and doubles before testing, so the result is never below 4; e.g. 101 runs 4,
        // 8, 16, 32, 64, 128 and gives 128.
        int n = 2;
        do {
            n *= 2;
        } while (n < cap);
        return(n);
    }
    
    /**
     * get with [int] key
     */
    public Object get(int key)
    {
    	return get((long) key);
    }

    /**
     * get with [long] key
     */
    public synchronized Object get(long key)
    {
    	// Folds the high word into the low one and masks with capacity-1; e.g. key 0x100000005 in
    	// 128 buckets gives 1 ^ 5 = 4, so bucket 4.
    	int bucket = (int)(((key >>> 32) ^ key) & (m_capacity - 1));
    
    	for(ListItem node = HTab[bucket]; node != null; node = node.next)
    	{
            if(node.keysMatch(key))
                return node.data;
    	}
    	return null;
    }

    /**
     * get with [Object] key
     */
    public Object get(Object key)
    {
    	return get(key.hashCode());
    }

    public synchronized boolean isEmpty() { return m_count == 0;}

    public synchronized Enumeration keys()
    {
	return new EnumList(this, true);
    }

    /**
     * put - overwrites existing value for key
     */
    public Object put(int theKey, Object theObject) 
    {
        return put((long) theKey, theObject);
    }

    /**
     * put - overwrites existing value for key
     */
    public synchronized Object put(long key, Object theObject) 
    {   
	// Growth is checked before inserting, so the count may reach threshold+1; with 128 buckets,
	// the put that finds 97 entries doubles to 256 (threshold 192), rehashes, then retries so the
	// bucket is computed with the new mask.
	if (m_count > threshold)
	{
	    int oldCapacity = m_capacity;
	    m_capacity <<= 1;
	    threshold = (int)(m_capacity * loadFactor);
	    rehash(oldCapacity);
            
	    return put(key, theObject);
	}
            
    	int bucket = (int)(((key >>> 32) ^ key) & (m_capacity - 1));
    	ListItem oldNode = HTab[bucket];
    
    	// Empty bucket: the new item becomes its only entry.
    	if(oldNode == null)
    	{
            HTab[bucket] = newItem(key, null, theObject);
            m_count++;
            return(null);
    	}
    
    	/* Otherwise we have a collision */
    	for(ListItem node = oldNode; node != null; node = node.next)
    	{
            // An existing key keeps its item and the count; only the value is swapped, and the old
            // one is returned.
            if(node.keysMatch(key))
            {
                Object data = node.data;
                node.data = theObject;
                return data;
            }
    	}

    	// A new key is pushed on the head of the chain.
    	HTab[bucket] = newItem(key, oldNode, theObject);
    	m_count++;
        
        return(null);
    }

    /**
     * put - overwrites existing value for key
     */
    public Object put(Object key, Object theObject) 
    {
        return put(key.hashCode(), theObject);
    }

    private ListItem newItem(long key, ListItem theNext, Object theObject)
    {
	ListItem node;
	// A recycled item has key, next and data all reset before reuse.
	if(m_freeItems != null)
	{
	    /* Recycle a ListItem from the free pool */
	    node = m_freeItems;
	    m_freeItems = m_freeItems.next;
	    m_freeCount--;
	    node.key = key;
	    node.next = theNext;
	    node.data = theObject;
	} else {
	    node = new ListItem(key, theNext, theObject);
	}
	return(node);
    }
    
    /**
     * Callers must set m_capacity to the new size first, since the bucket mask below reads it;
     * items are relinked into the new array, not copied.
     */
    private void rehash(int oldCapacity){
    	/* Create a new temporary table */
    	ListItem [] oldItems = HTab;
    
    	ListItem [] newItems = new ListItem[m_capacity];
    	HTab = newItems;

    	/* Now migrate old entries to the new mix */
        
    	for(int oldBucket = 0; oldBucket < oldCapacity; oldBucket++)
    	{
            ListItem node = oldItems[oldBucket];
            ListItem nextItem;
            while (node != null)
            {
            	nextItem = node;
            	// node advances before nextItem.next is overwritten below, or the rest of the old
            	// chain would be lost.
            	node = node.next;
            		
            	/* Place the entry in the new bucket */
                long key = nextItem.key;
                int bucket = (int)(((key >>> 32) ^ key) & (m_capacity - 1));
            	nextItem.next = newItems[bucket];
            	newItems[bucket] = nextItem;
    		}
    	}
    }

    public Object remove(int theKey)
    {
    	return remove((long) theKey);
    }

    public synchronized Object remove(final long key)
    {
	// Shrinks only when fewer than a quarter of threshold entries remain, yet at least twice
	// minCapacity; with minCapacity 128 that needs capacity 2048 (threshold 1536), where 256 to
	// 383 entries halve it to 1024, and the retry stops there since 192 is below 256.
	if (m_count < (threshold/4))
	    if (m_count >= (minCapacity<<1)) {
		int oldCapacity = m_capacity;
		m_capacity >>= 1;
		threshold = (int)(m_capacity * loadFactor);
		rehash(oldCapacity);
                                
		return remove(key);
	    }
        
	int bucket = (int)(((key >>> 32) ^ key) & (m_capacity - 1));

	ListItem node = HTab[bucket];
	ListItem oldNode = null;
    
	for(; node != null; oldNode = node, node = node.next)
	{
	    if(node.keysMatch(key))
	    {
            	/* Update the previous link */
            	if(oldNode == null)
            	{
                    HTab[bucket] = node.next;
            	} else {
                    oldNode.next = node.next;
            	}
            	m_count--;

            	/* Construct our free pool. */
    	        if(m_freeCount < (m_count / 8))
                {
                    node.next = m_freeItems;
                    m_freeItems = node;
                    m_freeCount++;
                }

            	return node.data;
    		}
    	}
    	return null;
    }

    public Object remove(final Object theKey)
    {
    	return remove(theKey.hashCode());
    }
    
    public synchronized int size() { return m_count; }
    
    public synchronized String toString(){
        EnumList keys = (EnumList)keys();
        EnumList values = (EnumList)elements();
        StringBuffer rep = new StringBuffer();
        
        rep.append("{");
        // Pairs the i-th key with the i-th value, so both enumerations must visit entries in the
        // same order.
        for(int i = 0; i < size(); i++){
            rep.append("" + keys.nextElement());
            rep.append("=");
            rep.append("" + values.nextElement());
            rep.append((i == (size() - 1)) ? "}" : ", ");
        }
        
        return(rep.toString());
    }
    
    public final synchronized void view()
    {
    	
    	// Debug dump to standard output of the keys in each bucket's chain, then the entry count.
    	for(int i = 0; i < m_capacity; i++)
    	{
            System.out.print("\nBucket " + i + ":");
            ListItem item = HTab[i];
            
            while (item != null)
            {
                ListItem node = item;
                item = item.next;
                System.out.print(" " + node.key);
            }
            
    	}
    	
    	System.out.println("\nSize = " + m_count + "\n");
    	
    	return;
    }

}
