package progress.message.util;

import java.util.Enumeration;

/**
 * A Patricia trie keyed by int[] bit vectors; each key holds entries
 * that are told apart by an identifier.
 */

public final class IntVectorTable
{
    private PatriciaNode root;
    private int count;
    
    public IntVectorTable()
    {
	// The root is a sentinel with bit -1 whose links point to itself, so a search of an empty trie
	// ends at the root with a null key.
	root = new PatriciaNode(null, null, null, -1);
	root.setLeft(root);
	root.setRight(root);
	count = 0;
    }
    
    public Enumeration elements()
    {
	return new PatriciaTrieEnumeration(root);
    }
    
    private final static boolean keysEqual(int [] v1,
					    int [] v2)
    {
	// A null vector never equals anything, including another null, so the key-less root never
	// matches a lookup. Words past the end of the shorter vector read as 0, as bits do in bitAt,
	// since the trie cannot tell apart keys that differ only in trailing zero words.
	boolean keysEqual = (v1 != null) && (v2 != null);
	
	for(int i = 0; 
	    keysEqual && (i < v1.length || i < v2.length); 
	    i++)
	{
	    keysEqual = ((i < v1.length ? v1[i] : 0) == (i < v2.length ? v2[i] : 0));
	}

	return keysEqual;
    }

    private final PatriciaNode findNode(int [] kbl)
    {
	PatriciaNode 
	    branchPoint = root.left, 
	    replace = root;
	// Bit indices rise down the trie; a link to a node whose bit is not greater is a back link,
	// and following it ends the search at a candidate leaf.
	while (replace.bit < branchPoint.bit)
	{
	    replace = branchPoint;
	    if (bitAt(kbl, branchPoint.bit) == 0)
		branchPoint = branchPoint.left;
	    else
		branchPoint = branchPoint.right;
	}
	return branchPoint;
    }

    public Object get(Object key, String identifier)
	throws NullPointerException
    {
	return get(key, identifier, false);
    }

    public Object get(Object key, String identifier, boolean update)
	throws NullPointerException
    {
	// The key must be an int[]; any other type fails with ClassCastException.
	if (key == null) throw new NullPointerException();

	PatriciaNode
	    found = findNode((int [])key);

	Object result;

	PatriciaEntry node;
	// The trie search only finds the closest candidate, so the whole key is compared before the
	// entry is trusted. A key whose entries were all removed has no entry.
	if (keysEqual((int [])key, found.key) && found.value != null)
	    node = found.value.getNodeObjectByIdentifier(identifier, update);
	else
	    node = null;

	if (node == null) {
	    result = null;
	}
	else {
	    result = node.getObject();
	}
	return result;
    }

    private static final int bitAt(int[] kbl, int bit)
    {
	// Bit -1 belongs to the root sentinel and always reads as 0, which sends every search down the
	// root's left link.
	if (bit == -1)
	    return 0;

	int offset = 0;
	/*
	 * Find the word of the key that holds the requested bit.
	 */
	while(bit > 31) {
	    bit = bit - 32;
	    offset++;
	}
	
	if(offset < kbl.length){
	    // Bits are numbered from the most significant bit of each word; for example, bit 33 is
	    // mask 1<<30 of kbl[1].
	    return(((kbl[offset] & (1 << (31-bit))) == 0) ? 0 : 1);
	} else {
	    // Bits past the end of the vector read as 0, so a shorter key acts as if padded with
	    // zeros.
	    return(0);
	}
	
    }

    public boolean isEmpty()
    {
	return (count == 0);
    }

    public Enumeration keys()
    {
	return new EmptyEnumeration(root);
    }

    public final void print()
    {
	root.printSubtree(0);
    }

    public Object put(Object key, Object value, String identifier)
	throws NullPointerException
    {
	if (key == null || value == null)
	    throw new NullPointerException();
	    
	int [] kbl = (int [])key;
	PatriciaNode 
	    found = findNode(kbl);

	Object returnValue = null;

	if (keysEqual(kbl, found.key))
	{
	    /*
	     * key already exists
	     */

	    PatriciaEntry node;
	    node = (found.value == null) ? null : found.value.getNodeObjectByIdentifier(identifier, false);

	    if (node != null) {
		returnValue = node.getObject();
		node.setCurrentPatriciaNodeObject(value);
	    }
	    else {
		if (found.value == null)
		    found.value = new PatriciaEntry(value, identifier, false);
		else
		    found.value.setPatriciaNodeObject(value, identifier);
		// A new identifier under an existing key adds to the count; replacing an existing
		// identifier does not.
		count++;
		returnValue = null;
	    }	    
	} else {
	    /*
	     * find the first bit that's different between the new key 
	     * and the node found above
	     */
	    int 
		newbit = 0;

	    if (found.key != null)
	    {
		int 
		    newKeyBit = bitAt(kbl, newbit), 
		    foundKeyBit = bitAt(found.key, newbit);
		// The keys differ (keysEqual above), so this loop finds a differing bit.
		while (newKeyBit == foundKeyBit)
		{
		    newbit++;
		    newKeyBit = bitAt(kbl, newbit);
		    foundKeyBit = bitAt(found.key, newbit);
		}
	    } else {
		// When the candidate is the key-less root, the new node takes bit 32767, so it sits below
		// every real branch bit.
		newbit = 32767;
	    }

	    /*
	     * find the point where the backward pointer points up again
	     * to a pnode whose bit is greater than 'newbit' -
	     * meaning that the new branch should be inserted at this point.
	     */
	    PatriciaNode 
		replace = root.left,
		ancestor = root;
	    // Descends until the next node tests a bit at or beyond newbit, or a back link is met; the
	    // new node is spliced in there.
	    while (replace.bit < newbit && ancestor.bit < replace.bit)
	    {
		ancestor = replace;

		if (bitAt(kbl, replace.bit) == 0)
		    replace = replace.left;
		else
		    replace = replace.right;

	    }

	    /*
	     * fill in the new node
	     */
	    PatriciaNode
		newNode = new PatriciaNode(kbl, value, identifier, newbit);

	    // The new node's self-link goes on the side given by its own bit at newbit, and the old
	    // subtree goes on the other side.
	    if (bitAt(kbl, newbit) == 0)
	    {
		newNode.setLeft(newNode);
		newNode.setRight(replace);
	    }
	    else
	    {
		newNode.setLeft(replace);
		newNode.setRight(newNode);
	    }	
	    if (bitAt(kbl, ancestor.bit)  == 0)
		ancestor.setLeft(newNode);
	    else
		ancestor.setRight(newNode);

	    count++;
	    returnValue = null;
	}

	return returnValue;
    }

    public Object remove(Object key, String identifier)
	throws NullPointerException
    {
	PatriciaNode 
	    found = findNode((int [])key);

	Object returnValue = null;
	PatriciaEntry node;

	if (keysEqual((int [])key, found.key) && found.value != null)
	{
	    node = found.value.removeNodeObjectByIdentifier(identifier);
	    // The count drops only when something is removed; an absent identifier gives an entry
	    // with a null object.
	    if (node == null || node.getObject() != null)
		count--;

	    if(node == null){
		returnValue = found.value.getObject();
		/*
		 * Was only one entry in the list.
		 */
		// When the last entry leaves, the node stays in the trie with its key, which the keys
		// below it still branch from, and with no entry, so later lookups find nothing there.
		found.value = null;
	    } else {
		returnValue = node.getObject();
	    }
	} else {
	    returnValue = null;
	}

	return returnValue;
    }

    public void resetPNodeVector()
    {
	root = new PatriciaNode(null, null, null, -1);
	root.setLeft(root);
	root.setRight(root);
	count = 0;
    }

    public int size()
    {
	return count;
    }
}
