package progress.message.util;

import java.util.Vector;

/**
 * The objects stored under one key of an IntVectorTable, told apart by identifier: this entry
 * holds the first one, the Vector of entries holds the others.
 */
class PatriciaEntry
{
    /**
     * Null means this place is free, and setPatriciaNodeObject fills it before using entries.
     */
    private Object object;
    private String identifier;
    private Vector entries;

    /**
     * Nested entries are made with false, so they never hold entries of their own.
     */
    PatriciaEntry(Object object, String identifier, boolean withEntries)
    {
	this.object = object;
	this.identifier = identifier;
	if (withEntries)
	    entries = new Vector();
    }

    Object getObject()
    {
	return object;
    }

    /**
     * Replaces the object but keeps its identifier.
     */
    void setCurrentPatriciaNodeObject(Object object)
    {
	this.object = object;
    }

    /**
     * Adds an object under a new identifier. It takes this entry's own place only while that
     * is empty.
     */
    void setPatriciaNodeObject(Object object, String identifier)
    {
	if (this.object == null) {
	    this.object = object;
	    this.identifier = identifier;
	} else {
	    if (entries == null)
		entries = new Vector();
	    // Adding an identifier twice gives two entries, and lookups find the first one.
	    entries.addElement(new PatriciaEntry(object, identifier, false));
	}
    }

    /**
     * Returns the entry for the identifier, or null. With update, a found extra entry swaps
     * places with this one, so the next lookup of that identifier finds it first.
     */
    PatriciaEntry getNodeObjectByIdentifier(String id, boolean update)
    {
	// A null identifier matches only null.
	if (same(identifier, id))
	    return this;
	for (int i = 0; entries != null && i < entries.size(); i++) {
	    PatriciaEntry e = (PatriciaEntry) entries.elementAt(i);
	    if (same(e.identifier, id)) {
		if (!update)
		    return e;
		// Swap: with A here and entries [B, C], looking up C leaves C here and entries [B, A].
		Object o = e.object;
		e.object = object;
		e.identifier = identifier;
		object = o;
		identifier = id;
		return this;
	    }
	}
	return null;
    }

    /**
     * Removes the identifier's object and returns an entry holding it; an entry with a null
     * object if the identifier is not here. Returns null when it was the only object, which
     * the caller then drops together with this entry.
     */
    PatriciaEntry removeNodeObjectByIdentifier(String id)
    {
	if (same(identifier, id)) {
	    // The only object: the caller drops this entry.
	    if (!hasEntries())
		return null;
	    PatriciaEntry removed = new PatriciaEntry(object, identifier, false);
	    // The first extra entry moves into this place; the others keep their order.
	    PatriciaEntry first = (PatriciaEntry) entries.elementAt(0);
	    entries.removeElementAt(0);
	    object = first.object;
	    identifier = first.identifier;
	    return removed;
	}
	for (int i = 0; entries != null && i < entries.size(); i++) {
	    PatriciaEntry e = (PatriciaEntry) entries.elementAt(i);
	    if (same(e.identifier, id)) {
		entries.removeElementAt(i);
		return e;
	    }
	}
	// A null object here means not found, unlike the null result for the last object.
	return new PatriciaEntry(null, id, false);
    }

    boolean hasEntries()
    {
	return entries != null && !entries.isEmpty();
    }

    Vector getEntries()
    {
	return entries;
    }

    private static boolean same(String a, String b)
    {
	return (a == null ? b == null : a.equals(b));
    }

    public String toString()
    {
	// Prints identifier=object, then any extra entries.
	return identifier + "=" + object + (hasEntries() ? " " + entries : "");
    }
}
