/*
 * Binds stateless Value objects to subject expressions with put, then looks subjects up with get
 * and compares the matched objects with the expected ones through assertMatches. Removals and
 * alias levels are checked by looking up again after removeSubjectObject or on SubjectLevel trees
 * built directly.
 */
package progress.message.zclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.Test;

import progress.message.client.EInvalidSubjectSyntax;

/**
 * Subject matching as DeliveryQueue routes with it: through SubjectSpace, by subject string and
 * by the match vector of an AF_VAR address.
 */
public class SubjectSpaceTest {

    private final SubjectSpace space = new DefaultSubjectSpace();

    @Test
    public void wildcardsMatchOneOrMoreLevels() throws Exception {
        Value exact = bind("a.b"), single = bind("a.*"), multi = bind("a.#"), first = bind("#.c");

        // "a" matches nothing because "#" needs at least one level after "a", and "c" matches
        // nothing because "#.c" needs at least one level before "c".
        assertMatches("a.b", exact, single, multi);
        assertMatches("a.x.c", multi, first);
        assertMatches("a");
        assertMatches("c");
        assertMatches("b.c", first);

        space.removeSubjectObject("a.#", multi);
        assertMatches("a.x.c", first);
    }

    /**
     * The timeout turns a lookup that never returns into a failure instead of a stalled run.
     */
    @Test(timeout = 5000)
    public void subjectsWhoseVectorsDifferOnlyInTrailingEmptyLevelsKeepTheirOwnMatches() throws Exception {
        Value a = bind("a"), dot = bind("a."), dots = bind("a..");
        assertMatches("a", a);
        assertMatches("a.", dot);
        assertMatches("a..", dots);
        // "a." is looked up again after "a.." so the longer subject must not change what "a."
        // matches.
        assertMatches("a.", dot);
    }

    @Test
    public void aSingleLevelAfterAMultiLevel() throws Exception {
        Value last = bind("#.*"), middle = bind("#.*.c");

        // "#.*" takes "a.b" then "c"; "#.*.c" takes "a", "b", "c". "a.c" is too short for "#.*.c",
        // and "c" is too short for both.
        assertMatches("a.b.c", last, middle);
        assertMatches("a.c", last);
        assertMatches("c");
    }

    /** "Aa" and "BB" have the same code, so one level is the other's alias. */
    @Test
    public void levelsWithTheSameCodeComeAndGo() throws Exception {
        Value x = bind("Aa.x"), wild = bind("BB.#");
        space.removeSubjectObject("Aa.x", x);
        assertMatches("BB.q", wild);
        space.removeSubjectObject("BB.#", wild);
        assertNull(space.getExactLocals("BB.#"));

        // "Aa" and "BB" both get this code, so both levels below are children under one code and
        // are told apart only by name.
        int code = SubjectUtil.computeSCode("Aa", 0, 2);
        SubjectLevel root = new SubjectLevel(0, "");
        root.addSubLevel(new SubjectLevel(code, "Aa"));
        root.addSubLevel(new SubjectLevel(code, "BB"));
        SubjectLevel again = new SubjectLevel(code, "BB");
        root.addSubLevel(again);
        again.remove("BB");
        // After remove is called on the duplicate "BB" level, the test requires no exact NORMAL
        // child "BB" to be found.
        assertNull(root.findExactChild(code, "BB", SubjectLevel.NORMAL));
    }

    @Test
    public void aVarAddressMatchesLikeItsSubject() throws Exception {
        Value v = bind("$ISYS.*.x");
        // The address is the subject's match vector as bytes, read by getVar from offset 0.
        byte[] addr = MgramBuffer.IntToByte(SubjectUtil.computeMatchVector("$ISYS.q.x"));
        LocalSearchResults results = new LocalSearchResults();
        space.getVar(addr, 0, "$ISYS.q.x", results);
        assertEquals(1, results.localObjects.m_count);
        assertTrue(((Vector) results.localObjects.m_data[0]).contains(v));
    }

    @Test
    public void wildcardsMustBeWholeLevelsAndMultiOnlyAtAnEnd() throws Exception {
        // The first two mix a wildcard into a level, the third has two "#", and the last has "#"
        // in the middle.
        String[] bad = {"a.b*", "a.#x", "#.a.#", "a.#.b"};
        for (int i = 0; i < bad.length; i++) {
            try {
                space.put(bad[i], new Value());
                fail(bad[i]);
            } catch (EInvalidSubjectSyntax expected) {
            }
        }
    }

    private Value bind(String expr) throws Exception {
        Value v = new Value();
        space.put(expr, v);
        return v;
    }

    private void assertMatches(String subject, Value... expected) {
        LocalSearchResults results = new LocalSearchResults();
        space.get(subject, results);
        Vector found = new Vector();
        for (int i = 0; i < results.localObjects.m_count; i++)
            found.addAll((Vector) results.localObjects.m_data[i]);
        // Counting every object across all result vectors makes an extra or duplicated match fail,
        // not only a missing one.
        assertEquals(subject, expected.length, found.size());
        for (int i = 0; i < expected.length; i++)
            assertTrue(subject, found.contains(expected[i]));
    }

    /**
     * No state and no equals, so contains tells bindings apart by identity.
     */
    private static class Value implements ISubjectMatchObject {
        public void prefixMatch(SearchResults results) {
        }

        public void doneMatch(SearchResults results, boolean exact) {
        }

        public boolean localEffect() {
            return true;
        }
    }
}
