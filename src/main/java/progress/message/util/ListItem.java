package progress.message.util;

import java.io.Serializable;

/**
 * A node of a LongHashTable bucket chain.
 */
public class ListItem implements Cloneable, Serializable
{
    /**
     * Public fields; EnumList reads key, next and data directly.
     */
    public long key;
    public ListItem next;
    public Object data;

    public ListItem(long key, ListItem next, Object data)
    {
	this.key = key;
	this.next = next;
	this.data = data;
    }

    public boolean keysMatch(long key)
    {
	return this.key == key;
    }

    /**
     * Copies this node and the rest of its chain; the data objects are shared.
     */
    public Object clone()
    {
	// Recursive, using one stack frame per node of the chain.
	return new ListItem(key, (next == null ? null : (ListItem) next.clone()), data);
    }
}
