package progress.message.zclient;

/**
 * A value stored in a SubjectTable. Local-effect values are collected on exact matches; the
 * others are told of each prefix match and of the end of each match.
 */
public interface ISubjectMatchObject
{
    public void prefixMatch(SearchResults results);

    public void doneMatch(SearchResults results, boolean exact);

    /**
     * True puts this value in the exact-match results instead of the prefixMatch and doneMatch
     * calls.
     */
    public boolean localEffect();
}
