/*
 * Keeps a trie of dotted subject segments and collects the match objects that apply to a given
 * subject. Each level holds normal children sorted by a numeric code per segment, plus at most one
 * wild child and one limit-wild child. A level whose code equals another's but whose name differs
 * is kept as an alias of the first level with that code. Values attached to a level are split into
 * local ones, reported only on an exact match, and global ones, which are told of prefix matches
 * and finished matches. matchChildren walks a code array and the dotted string in step.
 * findExactChild and insertChild share insertIndex, and remove prunes ancestors left empty.
 */
package progress.message.zclient;

import java.io.Serializable;
import java.util.Vector;

public class SubjectLevel implements Serializable {
    private Vector children;
    /**
     * Sorted insert position left by the last normal findExactChild; -1 means there is none
     * pending.
     */
    private int insertIndex = -1;
    /**
     * Children are ordered and searched by code; the name tells apart levels that share a code.
     */
    private int code;
    private String name;
    private Vector localValues;
    private Vector globalValues;
    private SubjectLevel limitWildChild;
    private SubjectLevel wildChild;
    private short matchType;
    private SubjectLevel parent;
    public static final short NORMAL = 0;
    public static final short LIMITWILD = 1;
    public static final short WILD = -1;
    private boolean aliased;
    /**
     * Other levels that share this level's code under different names.
     */
    private Vector aliases;
    /**
     * The level whose alias list this level was offered to.
     */
    private SubjectLevel aliasOwner;

    public SubjectLevel(int code, String name) {
        this(code, name, false);
    }

    public SubjectLevel(int code, String name, ISubjectMatchObject value, short matchType) {
        this(code, name, value, false);
        this.matchType = matchType;
    }

    /**
     * The value goes to the local list or the global list according to its localEffect.
     */
    public SubjectLevel(int code, String name, ISubjectMatchObject value, boolean aliased) {
        this(code, name, aliased);
        if (value != null)
            if (value.localEffect())
                localValues.addElement(value);
            else
                globalValues.addElement(value);
    }

    public SubjectLevel(int code, String name, short matchType) {
        this(code, name, false);
        this.matchType = matchType;
    }

    public SubjectLevel(int code, String name, boolean aliased) {
        children = new Vector();
        this.code = code;
        this.name = name;
        localValues = new Vector();
        globalValues = new Vector();
        limitWildChild = null;
        wildChild = null;
        matchType = NORMAL;
        parent = null;
        this.aliased = aliased;
    }

    /**
     * A new wild or limit-wild child replaces any existing one; a normal child is placed by
     * insertChild, which reuses the position from a directly preceding normal findExactChild.
     */
    public void addSubLevel(SubjectLevel level) {
        level.parent = this;
        switch (level.matchType) {
            default:
                insertChild(level);
                break;

            case WILD:
                wildChild = level;
                break;

            case LIMITWILD:
                limitWildChild = level;
                break;
        }
    }

    /**
     * aliasOwner is set even when the names match and nothing is stored; a level whose name is
     * already among the aliases replaces that entry in place, and only a new name is appended.
     */
    private void addAlias(SubjectLevel level) {
        level.aliasOwner = this;
        if (getName().equals(level.getName()))
            return;
        if (aliases == null)
            aliases = new Vector();
        for (int i = 0; i < aliases.size(); i++) {
            SubjectLevel alias = (SubjectLevel) aliases.elementAt(i);
            if (alias.getName().equals(level.getName())) {
                level.setAliased(true);
                aliases.removeElementAt(i);
                aliases.insertElementAt(level, i);
                return;
            }
        }

        aliased = true;
        level.setAliased(true);
        aliases.addElement(level);
    }

    /**
     * A value already present by equals is not added again.
     */
    public void addValue(ISubjectMatchObject value) {
        if (value.localEffect()) {
            if (!localValues.contains(value))
                localValues.addElement(value);
        } else if (!globalValues.contains(value))
            globalValues.addElement(value);
    }

    /**
     * For a normal search, insertIndex is left at the sorted position for the code, and
     * insertChild uses it. Any other normal search made in between overwrites that position.
     */
    public SubjectLevel findExactChild(int code, String name, int matchType) {
        SubjectLevel found = null;
        switch (matchType) {
            default:
                // binary search by code; leaves the insertion point in insertIndex
                int high = children.size();
                // Trace for child codes [3, 7, 9] and code 8: mid 1 (7 < 8) gives low 2, mid 2 (9
                // > 8) gives high 2, so the search ends with insertIndex 2 and nothing found.
                insertIndex = 0;
                for (int low = 0; low < high; ) {
                    int mid;
                    SubjectLevel child = (SubjectLevel) children.elementAt(mid = (high - low) / 2 + low);
                    if (child.code > code) {
                        insertIndex = high = mid;
                        continue;
                    }
                    if (child.code < code) {
                        insertIndex = low = mid + 1;
                        continue;
                    }
                    if (child.code != code)
                        continue;
                    insertIndex = mid;
                    // The code matched, but the name may belong to neither this child nor its
                    // aliases, in which case found is null while insertIndex still points at the
                    // child, so insertChild makes the new level its alias.
                    found = child.findMatchingLevel(name);
                    break;
                }

                break;

            case WILD:
                found = wildChild;
                break;

            case LIMITWILD:
                found = limitWildChild;
                break;
        }
        return found;
    }

    /**
     * Checks its own name first, then each alias in list order; returns null when none is equal.
     */
    private SubjectLevel findMatchingLevel(String s) {
        if (getName().equals(s))
            return this;
        if (aliases != null) {
            int count = aliases.size();
            for (int j = 0; j < count; j++) {
                SubjectLevel alias = (SubjectLevel) aliases.elementAt(j);
                if (alias.getName().equals(s))
                    return alias;
            }

        }
        return null;
    }

    // looks up the i-th dot-separated segment of the subject among this level and its aliases
    private SubjectLevel findLevelAtDepth(String s, int i) {
        // Trace for "a.bb.c" and i = 1: the first pass gives 0..1, the second gives 2..4, so "bb"
        // is looked up; when i passes the last dot, the loop stops at the final segment.
        int start = 0;
        int end = -1;
        for (int n = 0; n <= i; n++) {
            start = end + 1;
            if ((end = s.indexOf('.', start)) != -1)
                continue;
            end = s.length();
            break;
        }

        String segment = s.substring(start, end);
        return findMatchingLevel(segment);
    }

    public Vector getGlobalValues() {
        return globalValues;
    }

    private String getName() {
        return name;
    }

    public Vector getLocalValues() {
        return localValues;
    }

    public boolean hasChildren() {
        return !children.isEmpty() || limitWildChild != null || wildChild != null;
    }

    private boolean isAliased() {
        return aliased;
    }

    private void insertChild(SubjectLevel level) {
        // With no pending position, the search is run here to find one.
        if (insertIndex == -1)
            findExactChild(level.code, level.getName(), NORMAL);
        if (insertIndex < children.size()) {
            SubjectLevel existing = (SubjectLevel) children.elementAt(insertIndex);
            if (level.code == existing.code) {
                // An equal code and name replaces the existing entry, while an equal code with a
                // different name becomes an alias of it.
                if (level.getName().equals(existing.getName())) {
                    children.removeElementAt(insertIndex);
                    children.insertElementAt(level, insertIndex);
                } else {
                    existing.addAlias(level);
                }
            } else {
                children.insertElementAt(level, insertIndex);
            }
        } else {
            children.addElement(level);
        }
        // Cleared so that a later insert does not reuse this position.
        insertIndex = -1;
    }

    /**
     * After a wild match, tries every later segment position j where this level could begin. A
     * limit-wild level accepts any code and any name.
     */
    private void matchFromLevel(int[] codes, String s, int i, SearchResults results, SubjectLevel level) {
        // A wild level covers at least one segment, so this level is tried at each later position
        // j, and matching goes on from j + 1.
        i++;
        for (int j = i; j < codes.length; j++)
            if (level.matchType == LIMITWILD || level.code == codes[j]) {
                SubjectLevel match = level.matchType == LIMITWILD ? level : level.findLevelAtDepth(s, j);
                if (match != null)
                    match.matchChildren(codes, s, j + 1, results);
            }

    }

    /**
     * i is the index of the next segment to match; global values get a prefix notice on entry, and
     * once every segment is used this level reports an exact finished match.
     */
    public void matchChildren(int[] codes, String s, int i, SearchResults results) {
        boolean unmatched = true;
        notifyPrefixMatch(results);
        if (i == codes.length) {
            notifyDoneMatch(results, true);
            return;
        }
        if (wildChild != null) {
            // A wild child with no children matches everything that remains, so it is finished at
            // once and does not count as a match for the unmatched check.
            if (!wildChild.hasChildren()) {
                wildChild.notifyPrefixMatch(results);
                wildChild.notifyDoneMatch(results, true);
            } else {
                unmatched = false;
                wildChild.matchWildChildren(codes, s, i, results);
            }
        }
        if (limitWildChild != null) {
            unmatched = false;
            // A limit-wild child covers exactly one segment.
            limitWildChild.matchChildren(codes, s, i + 1, results);
        }
        int high = children.size();
        for (int low = 0; low < high; ) {
            int mid;
            SubjectLevel child = (SubjectLevel) children.elementAt(mid = (high - low) / 2 + low);
            if (child.code > codes[i]) {
                high = mid;
                continue;
            }
            if (child.code < codes[i]) {
                low = mid + 1;
                continue;
            }
            if (child.code != codes[i])
                continue;
            // The code is found by binary search, and the name is then resolved among the child
            // and its aliases using segment i of the string.
            SubjectLevel match = child.findLevelAtDepth(s, i);
            if (match != null) {
                unmatched = false;
                match.matchChildren(codes, s, i + 1, results);
            }
            break;
        }

        // When no branch went on, only the global values are told of a failed match; the locals
        // are not added.
        if (unmatched)
            notifyDoneMatch(results, false);
    }

    /**
     * Called with the index of the first segment the wild covers; it reports an exact match here,
     * then tries each child from every later position, so with 4 codes and i = 1, positions 2 and
     * 3 are tried.
     */
    private void matchWildChildren(int[] codes, String s, int i, SearchResults results) {
        if (i == codes.length) {
            notifyDoneMatch(results, true);
            return;
        }
        notifyDoneMatch(results, true);
        if (limitWildChild != null)
            matchFromLevel(codes, s, i, results, limitWildChild);
        for (int k = 0; k < children.size(); k++)
            matchFromLevel(codes, s, i, results, (SubjectLevel) children.elementAt(k));

    }

    private void notifyPrefixMatch(SearchResults results) {
        for (int j = 0; j < globalValues.size(); j++) {
            ISubjectMatchObject value = (ISubjectMatchObject) globalValues.elementAt(j);
            value.prefixMatch(results);
        }

    }

    private void notifyDoneMatch(SearchResults results, boolean exact) {
        // Local values count only on an exact match, while global values are told whether the
        // match was exact.
        if (exact)
            results.addLocalObjects(localValues);
        for (int j = 0; j < globalValues.size(); j++) {
            ISubjectMatchObject value = (ISubjectMatchObject) globalValues.elementAt(j);
            value.doneMatch(results, exact);
        }

    }

    /**
     * s is the name being removed, this level's own or an alias's; after detaching, a parent left
     * with no children and no values removes itself too, and this climbs until it reaches a level
     * with no parent.
     */
    public void remove(String s) {
        if (isAliased() && removeAlias(s))
            return;
        if (parent == null)
            return;
        if (parent.limitWildChild == this) {
            parent.limitWildChild = null;
        } else if (parent.wildChild == this) {
            parent.wildChild = null;
        } else if (isAliased() && aliasOwner != this) {
            aliasOwner.removeAlias(s);
        } else {
            parent.children.removeElement(this);
        }
        if (!parent.hasChildren() && parent.localValues.isEmpty() && parent.globalValues.isEmpty())
            parent.remove(parent.getName());
    }

    /**
     * For another level's name, it drops that alias and returns false if no alias matches; for its
     * own name, the first alias takes over this object so that its place in the parent's sorted
     * list is kept.
     */
    private boolean removeAlias(String s) {
        SubjectLevel alias = null;
        if (!s.equals(getName())) {
            for (int i = 0; i < aliases.size(); i++) {
                alias = (SubjectLevel) aliases.elementAt(i);
                if (alias.getName().equals(s)) {
                    aliases.removeElementAt(i);
                    if (aliases.size() == 0) {
                        aliases = null;
                        aliased = false;
                    }
                    return true;
                }
            }

            return false;
        }
        if (aliases != null && aliases.size() > 0) {
            // the first alias takes over this level's place
            alias = (SubjectLevel) aliases.elementAt(0);
            aliases.removeElementAt(0);
            // The code is not copied, because aliases share the owner's code.
            name = alias.name;
            globalValues = alias.globalValues;
            localValues = alias.localValues;
            wildChild = alias.wildChild;
            limitWildChild = alias.limitWildChild;
            matchType = alias.matchType;
            children = alias.children;
            // the levels taken over now hang below this level
            for (int i = 0; i < children.size(); i++)
                ((SubjectLevel) children.elementAt(i)).parent = this;
            if (wildChild != null)
                wildChild.parent = this;
            if (limitWildChild != null)
                limitWildChild.parent = this;
            if (aliases.size() == 0) {
                aliases = null;
                aliased = false;
            }
            return true;
        }
        return false;
    }

    /**
     * Removes by equals and prunes nothing; remove must be called separately to drop an emptied
     * level.
     */
    public void removeValue(ISubjectMatchObject value) {
        if (value.localEffect())
            localValues.removeElement(value);
        else
            globalValues.removeElement(value);
    }

    private void setAliased(boolean aliased) {
        this.aliased = aliased;
    }
}
