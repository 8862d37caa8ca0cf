/*
 * Holds search results as a vector of local object vectors; copyInto makes another instance share
 * that same vector, and newResults creates an empty one.
 */
package progress.message.zclient;

import java.util.Vector;

class LocalSearchResults extends SearchResults {

  FastVector localObjects = new FastVector();

  public void addLocalObjects(Vector v) {
    localObjects.addElement(v);
  }

  public void copyInto(SearchResults searchResults) {
    LocalSearchResults result = (LocalSearchResults)searchResults;
    result.localObjects = localObjects;
  }

  public SearchResults newResults() {
    return new LocalSearchResults();
  }
}
