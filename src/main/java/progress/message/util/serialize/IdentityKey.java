/*
 * Wraps an object so hash tables compare it by reference and identity hash, not by its own equals
 * and hashCode.
 */
package progress.message.util.serialize;

class IdentityKey {
    Object target;

    IdentityKey(Object o) {
        target = o;
    }

    public boolean equals(Object key) {
        return (target == ((IdentityKey) key).target);
    }

    public int hashCode() {
        return System.identityHashCode(target);
    }
}
