package progress.message.zclient;

import java.util.Vector;

/**
 * What a SubjectTable lookup collects.
 */
public abstract class SearchResults
{
    public abstract SearchResults newResults();

    public abstract void copyInto(SearchResults results);

    /**
     * Adds the local values of a level that matched exactly.
     */
    public abstract void addLocalObjects(Vector values);
}
