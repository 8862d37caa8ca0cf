/*
 * Holds an object together with a ListNode as one value.
 */
package progress.message.util;

class ObjectNodePair {
    Object object;
    ListNode node;
    
    ObjectNodePair(Object obj, ListNode node) {
        this.object = obj;
        this.node = node;
    }
}
