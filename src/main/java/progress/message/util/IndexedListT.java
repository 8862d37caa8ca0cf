package progress.message.util;

import java.util.Enumeration;

/**
 * This class stores data in insertion order, indexed by a long or
 * object key.
 */
public class IndexedListT
{
    /**
     * The list keeps insertion order and the table maps each key to its list node, so removal by
     * key can unlink in constant time.
     */
    private LinkedList list = new LinkedList();
    private LongHashTable table = new LongHashTable();

    /**
     * append with [int] key
     */
    public synchronized ListNode append(int key, Object obj)
    	throws EDuplicateKeyT
    {
    	// An int key is widened to long, so append(5, x) and append(5L, x) address the same entry.
    	return append((long) key, obj);
    }

    /**
     * append with [long] key
     */
    public synchronized ListNode append(long key, Object obj)
    	throws EDuplicateKeyT
    {
    	// A duplicate key throws before anything is appended, so the list and the table never get
    	// out of step.
    	if(table.containsKey(key))
    	    throw new EDuplicateKeyT();
    	
    	ListNode node = list.append(obj);
    	table.put(key, node);
    	return node;
    }

    /**
     * append with [Object] key
     */
    public synchronized ListNode append(Object key, Object obj)
    	throws EDuplicateKeyT
    {
    	// Object keys are looked up by hashCode, so two unequal keys with the same hash count as
    	// duplicates here.
    	if(table.containsKey(key))
    	    throw new EDuplicateKeyT();

    	ListNode node = list.append(obj);
     	table.put(key, node);
     	return node;
    }

    /**
     * appendNoDup() will not duplicate entries; a duplicate key is silently ignored.
     */
    public synchronized void appendNoDup(int key, Object obj)
    {
    	appendNoDup((long) key, obj);
    }

    /**
     * appendNoDup() will not duplicate entries; a duplicate key is silently ignored.
     */
    public synchronized void appendNoDup(long key, Object obj)
    {
        // Reentrant locking lets this synchronized method call the synchronized append on the same
        // monitor.
        try {append(key, obj);}
        catch(EDuplicateKeyT e){}
    }

    /**
     * appendNoDup() will not duplicate entries; a duplicate key is silently ignored.
     */
    public synchronized void appendNoDup(Object key, Object obj)
    {
        try {append(key, obj);}
        catch(EDuplicateKeyT e){}
    }

    public synchronized Enumeration elements()
    {
    	return list.elements();
    }

    public synchronized Object get(int key)
    {
    	return get((long) key);
    }

    public synchronized Object get(long key)
    {
    	// Returns null both for a missing key and for an entry whose stored object is null.
    	ListNode node = (ListNode) table.get(key);
    	if(node == null)
    	    return null;
    	else
    	{
    	    return node.obj;
    	}
    }

    public synchronized Object get(Object key)
    {
    	ListNode node = (ListNode) table.get(key);
    	if(node == null)
    	    return null;
    	else
    	{
    	    return node.obj;
    	}
    }

    public synchronized ListNode head()
    {
    	return list.head();
    }

    /**
     * Remove a specific item from a list. 
     */
    public synchronized ListNode remove(int key)
    {
    	return remove((long) key);
    }

    /**
     * Remove a specific item from a list. 
     */
    public synchronized ListNode remove(final long key)
    {
    	// An unknown key gives a null node; list.remove ignores null, so the call returns null and
    	// changes nothing.
    	ListNode node = (ListNode) table.remove(key);
    	list.remove(node);
    	return node;
    }

    /**
     * Remove a specific item from a list. 
     */
    public synchronized ListNode remove(final Object key)
    {
    	ListNode node = (ListNode) table.remove(key);
    	list.remove(node);
    	return node;
    }
}
