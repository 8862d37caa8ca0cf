/*
 * A node of a Patricia trie keyed by int arrays, holding a PatriciaEntry for its object and name
 * plus the bit index it tests. A child whose bit is not greater than this node's bit is a link
 * back up the trie rather than a subtree. The printing and enumeration code only descend into
 * children with a larger bit.
 */
package progress.message.util;

final class PatriciaNode {

    int[]         key;
    PatriciaEntry value;
    int           bit;
    PatriciaNode  left;
    PatriciaNode  right;

    PatriciaNode(int[] key, Object object, String name, int bit) {
	this.key    = key;
	 value      = new PatriciaEntry(object, name, false);
	this.bit    = bit;
	this.left   = null;
	this.right  = null;
    }

    void setLeft(PatriciaNode l) {
	left = l;
    }

    void setRight(PatriciaNode r) {
	right = r;
    }
    
    private void printKey() {
	if (key != null) {
            for (int i=0; i < key.length; i++) {
                if (i>0) {System.out.print(", ");}
                System.out.print(key[i]);
            }
        } else {
            System.out.print("null key");
        }
    }
    /**
     * Prints this node at the given depth, then recurses into real subtrees marked L or R; back
     * links print as one arrow line, so cycles are never followed.
     */
    void printSubtree(int level) {
        System.out.print(level + ": ");
        printKey();
	System.out.println(" [" + value + "], bit = " + bit);

        if ((left != null) && (left.bit > bit)) {
            System.out.print("L");
            left.printSubtree(level + 1);
        } else if (left != null) {
            System.out.println("--> left node [" + left.value + 
                               "], bit = " + left.bit);
        }
        if ((right != null) && (right.bit > bit)) {
            System.out.print("R");
            right.printSubtree(level + 1);
        } else if (right != null) {
            System.out.println("--> right node [" + right.value + 
                               "], bit = " + right.bit);
        }
    }


    /**
     * Reuses the node: an existing entry is updated in place rather than replaced, and both links
     * are cleared, so the caller must link it again.
     */
    void reset(int[] key, Object object, String name, int bit) {
        this.key   = key;
        if (value != null)
            value.setPatriciaNodeObject(object, name);
        else
            value      = new PatriciaEntry(object, name, false);
        this.bit   = bit;
        this.left  = null;
        this.right = null;
    }

}
