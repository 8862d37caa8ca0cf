/*
 * A doubly linked list cell holding an object and an identifier; next and prev lock the owning
 * LinkedList, so reads agree with its synchronized edits.
 */
package progress.message.util;

public class ListNode 
{
    LinkedList owner;
    public Object obj;
    public String identifier;
    ListNode nextNode;
    ListNode prevNode;

    ListNode(Object obj, String identifier, LinkedList owner)
    {
	this.obj = obj;
	this.owner = owner;
	this.prevNode = null;
	this.nextNode = null;
	this.identifier = identifier;
    }

    public ListNode next()
    {
	synchronized(owner) { return nextNode; }
    }

    public ListNode prev()
    {
	synchronized(owner) { return prevNode; }
    }
}
