/*
 * Holds a mutable character index that parse reads as its start and moves past a successful match.
 */
package progress.message.resources;

public class prParsePosition {
  int index;
  
  public prParsePosition(int index) {
    this.index = index;
  }
  
  public int getIndex() {
    return index;
  }
  
  public void setIndex(int index) {
    this.index = index;
  }
}
