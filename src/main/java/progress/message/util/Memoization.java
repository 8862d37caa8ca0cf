/*
 * Bounded least-recently-used cache over an IntVectorTable. Each table entry wraps the value
 * together with its node in an LRU list, and that node holds the key and identifier. Hits and
 * updates move the node to the list's tail, so the head is the eldest entry, and a new entry
 * arriving at a full table first removes the head's entry.
 */
package progress.message.util;

import java.util.Date;
import java.util.Enumeration;

import progress.message.zclient.DebugObject;

public class Memoization 
{
    private final int maxEntries;
    private LinkedList lruStack;
    private IntVectorTable table;
    private DebugObject debugger;
    private boolean debugEnabled;

    public Memoization(IntVectorTable table, int size)
    {
	this.table = table;
	// The LRU list starts empty, so any earlier table contents are cleared to keep the two in
	// step.
	if(!this.table.isEmpty())
	    this.table.resetPNodeVector();
	this.maxEntries = size;
	lruStack = new LinkedList();
	debugger = new DebugObject("Memoization");
	debugEnabled = debugger.getDebug();
    }

    public void clearLRUStack()
    {
	// Clears the links between LRU nodes; table entries are left as they are.
	lruStack.unlinkAll();
    }

    private void debugLog(String msg)
    {
	debugger.debug(msg);
    }

    public Enumeration elements()
    {
	return table.elements();
    }

    public Object get(Object key, String identifier)
    throws NullPointerException
    {
	return get(key, identifier, true);
    }

    public Object get(Object key, String identifier, boolean update)
    throws NullPointerException
    {
	if (key == null) throw new NullPointerException();

	Object returnObj;
	// The update flag is passed straight to the table lookup.
	ObjectNodePair pair = (ObjectNodePair)table.get(key, identifier, update);
	if (pair == null)
	    returnObj = null;
	else {
	    moveToFront(pair.node);
	    returnObj = pair.object;
	}

	return returnObj;
    }

    public final int getMaxEntries()
    {
	return maxEntries;
    }

    private String oldestIdentifier()
    {
      return lruStack.head().identifier;
    }

    private Object oldestObject()
    {
      // The head node's obj is the key that put stored there, not the cached value, which remove
      // needs to find the eldest entry.
      return lruStack.head().obj;
    }

    public boolean isEmpty()
    {
	return table.isEmpty();
    }

    public Enumeration keys()
    {
	return table.keys();
    }

    private void moveToFront(ListNode node)
    {
	lruStack.remove(node);
	lruStack.append(node);
    }

    public Object put(Object key, Object value, String identifier)
	throws NullPointerException
    {

	if (key == null || value == null)
	    throw new NullPointerException();

	ObjectNodePair pair = (ObjectNodePair)table.get(key, identifier);
	Object returnValue;

	if (pair != null) {
	    /*
	     * entry already exists
	     */
	    moveToFront(pair.node);
	    // The new pair reuses the same LRU node, so the list length is unchanged; the table
	    // returns the old pair, so null here signals a lookup mismatch.
	    returnValue = table.put(key, new ObjectNodePair(value, pair.node), identifier);
	    if (debugEnabled && returnValue == null) {
		debugLog("m_table.put() failed, key : " + key);
	    }
	    returnValue = pair.object;
	} else {
	    /*
	     * this is a new entry
	     */
	    if(table.size()-getMaxEntries() >= 0)
	    {
	      if(lruStack.head() == null)
	      {
		// table is supposed to be full, but LRU is empty
		if(debugEnabled)
		  debugLog("m_lruStack is empty");
	      }
	      else if((returnValue = remove(oldestObject(),
					    oldestIdentifier())) == null)
	      {
		if(debugEnabled)
		{
		  debugLog("Couldn't find entry in table, returning null");
		  debugLog("m_table.size() : "+table.size()+
			       " m_maxEntries : "+getMaxEntries()+
			       " "+new Date());
		}
		// If eviction finds nothing, the new value is not stored.
		return null;
	      }
	    }

	    // Key and identifier go on the node so that a later eviction can find this entry.
	    ListNode node = lruStack.append(key, identifier);

	    table.put(key, new ObjectNodePair(value, node), identifier);

	    // A new entry returns the stored value itself, not null.
	    returnValue = value;
	}

	return returnValue;
    }

    public Object remove(Object key, String identifier)
	throws NullPointerException
    {
	ObjectNodePair pair = (ObjectNodePair)table.remove(key, identifier);
	Object returnValue;

	if (pair != null) {
	    unlinkNode(pair.node);
	    returnValue = pair.object;
	} else {
	    if (debugEnabled)
		debugLog("Memoization.remove() - Memo is null!");
	    returnValue = null;
	}

	return returnValue;
    }

    private void unlinkNode(ListNode node)
    {
	lruStack.remove(node);
    }

    public int size()
    {
	return table.size();
    }
}
