/*
 * An enumeration with nothing in it: hasMoreElements is always false and nextElement returns null
 * instead of throwing.
 */
package progress.message.util;

import java.util.Enumeration;

final class EmptyEnumeration implements Enumeration {

    private PatriciaNode root;

    EmptyEnumeration(PatriciaNode root) {
	this.root = root;
    }

    public boolean hasMoreElements() {
        return false;
    }

    public Object nextElement() {
        return null;
    }
}
