/*
 * Walks a chain of ListNode objects from a start node through next(), returning each node's obj
 * and stopping at a null link or before reaching the end node.
 */
package progress.message.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class ListNodeEnumeration implements Enumeration {

    private ListNode current;
    private ListNode end;
    
    ListNodeEnumeration(ListNode current, ListNode end) {
	this.end = end;
	this.current = current;
    }

    public boolean hasMoreElements() {
	return (current != null);
    }

    public Object nextElement() {
	if (current == null) {
	    throw new NoSuchElementException();
	}
	
	Object obj = current.obj;
	current = current.next();
	if (current == end) {
	    current = null;
	}

	return obj;
    }
}
