/*
 * Enumerates the objects of a Patricia trie in preorder, using an explicit stack with null at the
 * bottom as a sentinel. Each call returns the object of the node or extra entry on top, after
 * first moving the stack on to the next one, so hasMoreElements only has to check the top. A
 * node's extra entries are pushed above it and come out before that node's own value.
 */
package progress.message.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Stack;

final class PatriciaTrieEnumeration implements Enumeration {

    private Stack stack;

    PatriciaTrieEnumeration(PatriciaNode root) {
        stack = new Stack();
        stack.push(null);
        stack.push(root);
        // The root's value is dereferenced here, so it must be non-null; a root without an object
        // is skipped by advancing once.
        if (root.value.getObject() == null) {
            nextElement();
        }
    }

    public boolean hasMoreElements() {
        return stack.peek() != null;
    }

    public Object nextElement() {
        Object obj = stack.peek();

        // An extra entry pushed by pushEntries is returned by popping it; the node below it then
        // becomes the next result.
        if (obj instanceof PatriciaEntry) {
            stack.pop();
            
            return ((PatriciaEntry) obj).getObject();
        }

        PatriciaNode current = (PatriciaNode) obj;

        if (current == null) {
            throw new NoSuchElementException();
        }

        PatriciaEntry entry = current.value;
        PatriciaEntry nextEntry = null;

        // advance the stack to the next node or entry that holds a value
        do {
            int bit = current.bit;

            if ((current.left != null) && (current.left.bit > bit)) {
                stack.push(current.left);
                pushEntries(current.left);
            } else if ((current.right != null) && (current.right.bit > bit)) {
                stack.push(current.right);
                pushEntries(current.right);
            } else {
                // no child to descend into: climb back up to an unvisited right subtree
                stack.pop();

                PatriciaNode parent;

                while ((parent = (PatriciaNode) stack.peek()) != null) {
                    if (parent.left == current) {
                        if ((parent.right != null) && (parent.right.bit > parent.bit)) {
                            stack.push(parent.right);
                            pushEntries(parent.right);
                            break;
                        }
                    }
                    current = parent;
                    stack.pop();
                }
            }

            // The loop keeps advancing past nodes whose value field is null and stops at an entry,
            // a node with a value, or the sentinel.
            obj = stack.peek();
            if (obj instanceof PatriciaEntry) {
                nextEntry = (obj != null) ? (PatriciaEntry) obj : null;
            } else {
                current = (obj != null) ? (PatriciaNode) obj : null;
                nextEntry = (obj != null) ? ((PatriciaNode) obj).value : null;
            }

        } while ((obj != null) && (nextEntry == null));

        return entry.getObject();
    }

    void pushEntries(PatriciaNode current) {
        PatriciaEntry entry = current.value;

        if ((entry == null) || !entry.hasEntries()) {
            return;
        }

        Enumeration entryEnum = entry.getEntries().elements();

        while (entryEnum.hasMoreElements()) {
            PatriciaEntry extra = (PatriciaEntry)entryEnum.nextElement();
            
            stack.push(extra);
        }
    }
}
