/*
 * Answers subject matching queries against a SubjectTable through a bounded memoization cache
 * keyed by the code vector and the subject string. Each lookup turns the subject into a code
 * vector and goes through getVar. getVar computes the results once and copies them into the
 * caller's results. Any put or remove that reports a change discards the whole cache. The
 * synchronized methods make the cache and the table be used by one thread at a time.
 */
package progress.message.zclient;

import java.util.Date;
import java.util.Vector;

import progress.message.client.EInvalidSubjectSyntax;
import progress.message.util.DebugState;
import progress.message.util.IntVectorTable;
import progress.message.util.Memoization;

public class SubjectSpace extends DebugObject {
    private Memoization cache;
    private IntVectorTable vectorTable;
    /**
     * Code of the "$ISYS" segment, computed once when the class loads and compared with a vector's
     * first code.
     */
    static int systemCode = SubjectUtil.computeSCode("$ISYS", 0, "$ISYS".length());
    protected SubjectTable subjectTable = new SubjectTable();

    /**
     * maxEntries is the maximum number of cache entries.
     */
    public SubjectSpace(int maxEntries) {
        super(DebugState.GLOBAL_DEBUG_ON ? "SubjectSpace" : null);
        // The same vector table is passed to every cache rebuilt by resetCache.
        vectorTable = new IntVectorTable();
        cache = new Memoization(vectorTable, maxEntries);
    }

    public synchronized void get(String s, SearchResults results) {
        getVar(SubjectUtil.computeMatchVector(s), s, results, false);
    }

    public synchronized void get(String s, SearchResults results, boolean collisionOK) {
        getVar(SubjectUtil.computeMatchVector(s), s, results, collisionOK);
    }

    public synchronized void getCollisionOK(String s, SearchResults results) {
        getVar(SubjectUtil.computeMatchVector(s), s, results, true);
    }

    /**
     * Returns the level's own vector, not a copy, or null when no level exists for exactly that
     * subject.
     */
    public synchronized Vector getExactGlobals(String s) {
        return getExactGlobals(SubjectUtil.computeMatchVector(s), s);
    }

    public synchronized Vector getExactGlobals(int[] codes, String s) {
        SubjectLevel level;
        if ((level = subjectTable.getExact(codes, s)) != null)
            return level.getGlobalValues();
        return null;
    }

    public synchronized Vector getExactLocals(String s) {
        return getExactLocals(SubjectUtil.computeMatchVector(s), s);
    }

    public synchronized Vector getExactLocals(int[] codes, String s) {
        SubjectLevel level;
        if ((level = subjectTable.getExact(codes, s)) != null)
            return level.getLocalValues();
        return null;
    }

    public synchronized void getVar(byte[] data, int off, String s, SearchResults results) {
        getVar(data, off, s, results, false);
    }

    public synchronized void getVar(byte[] data, int off, String s, SearchResults results, boolean collisionOK) {
        // Converts the variable-format bytes at off into a code vector before the lookup.
        getVar(SubjectUtil.convertVarFmtToMatchVector(data, off), s, results, collisionOK);
    }

    public synchronized void getVar(int[] codes, String s, SearchResults results) {
        getVar(codes, s, results, false);
    }

    public synchronized void getVar(int[] codes, String s, SearchResults results, boolean collisionOK) {
        // these system subjects are always looked up directly, bypassing the cache
        if (codes.length >= 3 && codes[0] == systemCode && codes[2] == SessionConfig.REPLY_SCODE) {
            SearchResults systemResults = results.newResults();
            subjectTable.getVar(codes, s, systemResults);
            systemResults.copyInto(results);
            return;
        }
        SearchResults cached;

        if ((cached = (SearchResults) cache.get(codes, s, collisionOK)) == null) {
            // A miss fills a new results object from results.newResults, so the object kept in the
            // cache is never the caller's.
            cached = results.newResults();
            subjectTable.getVar(codes, s, cached);
            // A null from put is handled by discarding the cache and storing the entry again in
            // the new one.
            if (cache.put(codes, cached, s) == null) {
                if (debugEnabled)
                    debug(new StringBuffer("Resetting cache ").append(new Date()).toString());
                resetCache();
                cache.put(codes, cached, s);
            }
        }
        // The caller gets a copy, and the cached object is kept for later lookups.
        cached.copyInto(results);
    }

    public void getVarCollisionOK(byte[] data, int off, String s, SearchResults results) {
        getVar(data, off, s, results, true);
    }

    public void getVarCollisionOK(int[] codes, String s, SearchResults results) {
        getVar(codes, s, results, true);
    }

    public synchronized void put(String s, ISubjectMatchObject value) throws EInvalidSubjectSyntax {
        // The cache is reset only when the table reports a change, since cached results could no
        // longer match the table.
        if (subjectTable.put(s, value))
            resetCache();
    }

    public synchronized void removeSubjectObject(String s, ISubjectMatchObject value) {
        if (subjectTable.removeSubjectObject(s, value))
            resetCache();
    }

    /**
     * The old cache's LRU stack is cleared, then a new cache is built with the same maximum
     * entries; it relies on the synchronized callers for locking.
     */
    public void resetCache() {
        cache.clearLRUStack();
        cache = new Memoization(vectorTable, cache.getMaxEntries());
    }
}
