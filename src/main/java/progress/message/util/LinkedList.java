package progress.message.util;

import java.util.Enumeration;

public class LinkedList 
{
    protected ListNode first;
    protected ListNode last = null;

    public LinkedList()
    {
	first = null;
    }

    public synchronized ListNode append(Object obj)
    {
        return append(obj, null);
    }

    public synchronized ListNode append(Object obj, String identifier)
    {
	// Each node records this list as its owner; ListNode.next() and prev() lock on that owner.
	ListNode node = new ListNode(obj, identifier, this);

	/* special case for empty list */
	if(last == null) 
	{
	    last = node;
	    first = node;
	} else {
	    last.nextNode = node;
	    node.prevNode = last;
	    last = node;
	}
	return node;
    }

    /**
     * The node is linked in as given and takes this list as its owner; its nextNode is not
     * cleared, so it must come in detached, as remove leaves it.
     */
    public synchronized ListNode append(ListNode node)
    {
	node.owner = this;
	/* special case for empty list */
	if(last == null) 
	{
	    last = node;
	    first = node;
	} else {
	    last.nextNode = node;
	    node.prevNode = last;
	    last = node;
	}

	return node;
    }

    /**
     * Unlinks every node from 'first' onward by clearing its next and
     * previous links, so that the nodes no longer reference each other.
     */
    void unlinkAll()
    {
	// Only the links are cleared; first and last are left as they were.
	ListNode node = first, 
	nextNode;

	while (node != null)
	{
	    nextNode = node.nextNode;
	    node.prevNode = null;
	    node.nextNode = null;
	    node = nextNode;
	}
    }

    /**
     * dequeue - remove an object from the top
     */
    public synchronized Object dequeue()
    { 
	if (first == null) return null;
	Object obj = first.obj;
	remove(first);
	return obj;
    }

    public synchronized Enumeration elements()
    {
	return new ListNodeEnumeration(first, null);
    }

    public synchronized Enumeration elements(ListNode start, ListNode end)
    {
	return new ListNodeEnumeration(start, end);
    }

    public synchronized ListNode head() { return first; }

    public synchronized ListNode insert(Object obj, String identifier, ListNode node)
    {
	// A null position means insert at the end.
	if (node == null) return append(obj, identifier);

	ListNode newNode = new ListNode(obj, identifier, this);

	newNode.nextNode = node;
	newNode.prevNode = node.prevNode;
	node.prevNode = newNode;
	if (newNode.prevNode != null) newNode.prevNode.nextNode = newNode;

	// Only first is updated; last does not change, since the new node always comes before an
	// existing one.
	if (first == node) first = newNode;
	return newNode;
    }

    public synchronized ListNode insert(Object obj, ListNode node)
    {
        return insert(obj, null, node);
    }

    public synchronized boolean isEmpty()
    {
	return(first == null);
    }

    public synchronized ListNode prepend(Object obj, String identifier)
    {
	// The new node goes before the current head; on an empty list this becomes an append.
	insert(obj, identifier, first);
	return first;
    }

    public synchronized void remove(ListNode node)
    {
	// A null node is ignored, so callers can pass the result of a failed lookup.
	if(node == null) return;

	if(node.prevNode != null) node.prevNode.nextNode = node.nextNode;
	if(node.nextNode != null) node.nextNode.prevNode = node.prevNode;

	if(first == node)
	{
	    first = node.nextNode;
	}

	if(last == node)
	{
	    last = node.prevNode;
	}

	// The node is left detached, so it can be appended again.
	node.nextNode = null;
	node.prevNode = null;

    }

    public synchronized ListNode tail() { return last; }
}
