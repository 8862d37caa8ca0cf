/*
 * Parse failure that records the offset in the source text where it occurred.
 */
package progress.message.resources;

public class ParseException extends Exception {

  private int errorOffset;
  
  public ParseException(String s, int errorOffset) {
    super(s);
    this.errorOffset = errorOffset;
  }
 
  public int getErrorOffset() {
    return errorOffset;
  }
}
