/*
 * Compiles a message pattern with placeholders such as {0} into its literal text plus the position
 * and argument number of each placeholder. format puts String arguments into those positions,
 * parse pulls the substrings back out of matching text, and toPattern rebuilds a pattern.
 * applyPattern is a state machine. State 0 collects literal text, and states 1 to 3 collect the
 * index, type and style parts of a placeholder. A closing brace calls recordArgument to store the
 * placeholder. Later methods walk argOffsets and argIndexes in pattern order up to maxArgIndex.
 */
package progress.message.resources;

import java.text.MessageFormat;

public class prMessageFormat extends prFormat {
  private String pattern = "";
  /**
   * Holds, for each placeholder in pattern order, its offset in the literal text. With ten slots,
   * an eleventh placeholder fails in recordArgument and becomes an IllegalArgumentException.
   */
  private int[] argOffsets = new int[10];
  private int[] argIndexes = new int[10];
  /**
   * Holds the order number of the last placeholder, or -1 when there are none; every loop uses <=.
   */
  private int maxArgIndex = -1;
  
  public prMessageFormat(String s) {
    applyPattern(s);
  }
  
  public void applyPattern(String s) {
    // The buffers hold the literal text, the argument number, the type and the style.
    StringBuffer[] sbs = new StringBuffer[4];
    for(int i=0;i<sbs.length;i++) {
      sbs[i] = new StringBuffer();
    }
    int state = 0;
    int argNumber = 0;
    // The arrays are not cleared; stale slots beyond maxArgIndex are never read by the loops.
    maxArgIndex = -1;
    boolean inQuote = false;
    int nestingLevel = 0;
    for(int i=0;i<s.length();i++) {
      char c = s.charAt(i);
      if(state == 0) {
    	if(c == '\'') {
    	  // A doubled quote gives one literal quote, and a single quote toggles quoting so that
    	  // braces are kept as text. For example, "it''s '{'x'}'" yields the literal "it's {x}".
    	  if((i+1)<s.length() && s.charAt(i+1) == '\'') {
    	    sbs[state].append(c);
    	    i++;
    	  } else {
    	    inQuote = !inQuote;
    	  }
    	} else if(c == '{' && !inQuote) {
    	  state = 1;
    	} else {
    	  sbs[state].append(c);
    	}
      } else {
    	// Quoted text inside a placeholder is copied with its quotes until the next quote.
    	if(inQuote) {
    	  sbs[state].append(c);
    	  if(c == '\'') {
    	    inQuote = false;
    	  }
    	} else {
    	  switch(c) {
    	    case ',' :
    	      // Commas move from the index to the type to the style; later commas stay in the
    	      // style.
    	      if(state < 3) {
    	        state++;
    	      } else {
    	        sbs[state].append(c);
    	      }
    	      break;
          case '{' :
            // Braces nested in the style are counted so that the inner closing brace does not end
            // the placeholder.
            nestingLevel++;
            sbs[state].append(c);
            break;
          case '}' :
            if(nestingLevel == 0) {
              state = 0;
              recordArgument(i,argNumber,sbs);
              argNumber++;
            } else {
              nestingLevel--;
              sbs[state].append(c);
            }
            break;
         case '\'' :
            inQuote = true;
            // Fall through so we append quote
         default :
		   sbs[state].append(c);
    	}
    	}
      }
    }
    // Only literal text is kept. If the pattern ends inside a placeholder, nothing is recorded for
    // that placeholder.
    pattern = sbs[0].toString();
  }
    
  public Object clone() {
    // super.clone copies the fields shallowly, so the arrays are replaced with copies to keep the
    // two objects from sharing them.
    prMessageFormat other = (prMessageFormat)super.clone();
    other.argOffsets = new int[argOffsets.length];
    for(int i=0;i<argOffsets.length;i++) {
      other.argOffsets[i] = argOffsets[i];
    }
    other.argIndexes = new int[argIndexes.length];
    for(int i=0;i<argIndexes.length;i++) {
      other.argIndexes[i] = argIndexes[i];
    }
    return other;
  }

  /**
   * Escapes { and ' so that toPattern output parses back to the same literal text.
   */
  private final static void appendQuoted(String s,int start,int limit,StringBuffer sb) {
    for(int i=start;i<limit;i++) {
      char c = s.charAt(i);
      if(c == '{') {
        sb.append("'{'");
      } else if (c == '\'') {
        sb.append("''");
      } else {
        sb.append(c);
      }
    }
  }

  public boolean equals(Object o) {
    if(this == o) {
      return true;
    } 
    if(getClass() != o.getClass()) {
      return false;
    }
    prMessageFormat other = (prMessageFormat)o;
    // The arrays are compared over all their slots, not only up to maxArgIndex.
    return ((maxArgIndex == other.maxArgIndex) &&
            pattern.equals(other.pattern) && 
            ArrayEquality.intArrayEquals(argOffsets,other.argOffsets) && 
            ArrayEquality.intArrayEquals(argIndexes,other.argIndexes));
  }

  private final static int indexOfKeyword(String keyword,String[]validKeywords) {
    // Trims and lower-cases the keyword, then returns its position in the list, or -1.
    keyword = keyword.trim().toLowerCase();
    for(int i=0;i<validKeywords.length;i++) {
      if(keyword.equals(validKeywords[i])) {
        return i;
      }
    }
    return -1;
  }  

  public final StringBuffer format(Object obj,StringBuffer sb,prFieldPosition fp) {
    // obj must be an Object[]; any other value throws ClassCastException.
    return formatArguments((Object[])obj,sb,fp,0);
  }

  /**
   * Uses java.text.MessageFormat. Any exception, such as a malformed pattern, returns the pattern
   * unformatted.
   */
  public static String format(String s,Object[] o) {
    String formatString = null;
    try {
      formatString = (new MessageFormat(s)).format(o);
    } catch (Exception ex) {
      formatString = s;
    }
    return formatString;
  }
  
  public final StringBuffer format(Object[] arrObj,StringBuffer sb,prFieldPosition fp) {
    return formatArguments(arrObj,sb,fp,0);
  }
  
  /**
   * Copies the literal text between placeholder offsets and inserts each argument. For "Hi {0}!"
   * the literal is "Hi !" with offset 3, so {"Bob"} gives "Hi Bob!".
   */
  private StringBuffer formatArguments(Object[] arrObj,StringBuffer sb,prFieldPosition fp,int depth) {
    int nextIndex = 0;
    for(int i=0;i<=maxArgIndex;i++) {
      sb.append(pattern.substring(nextIndex,argOffsets[i]));
      nextIndex = argOffsets[i];
      int arrIndex = argIndexes[i];
      boolean set = false;
      // An argument number at or past the array length throws.
      if(arrIndex >= arrObj.length) {
         throw new IllegalArgumentException("Argument # > Arg length");
      }
      try {
        Object o = arrObj[arrIndex];
        if(o instanceof String) {
          sb.append((String)o);
          set = true;
        }
        // A null argument reaches o.getClass(), and the NullPointerException is caught below, so a
        // null inserts nothing. A non-String argument prints its type and throws.
        if(!set) {
	  System.out.println(new StringBuffer("Unknown object of type:").append(o.getClass().getName()).toString());
          throw new IllegalArgumentException("Unknown argument");
        }
      } catch (NullPointerException npe) {}
    }
    sb.append(pattern.substring(nextIndex,pattern.length()));
    return sb;
  }

  /**
   * Equal objects have equal patterns, so hashing the pattern alone agrees with equals.
   */
  public int hashCode() {
    return pattern.hashCode();
  }
  
  private void recordArgument(int i,int argNumber,StringBuffer[] sbs) {
    try {
      // parseInt does not trim, so "{ 0}" fails; only 0 through 9 are accepted.
      int currentArgIndex = Integer.parseInt(sbs[1].toString());
      if (currentArgIndex < 0 || currentArgIndex > 9) {
	throw new NumberFormatException();
      }
      maxArgIndex = argNumber;
      // The offset is the current literal length, the point where the argument is inserted.
      argOffsets[argNumber] = sbs[0].length();
      argIndexes[argNumber] = currentArgIndex;
    } catch (Exception e) {
      throw new IllegalArgumentException("argument number too large at ");
    }
    // Clears the placeholder buffers so the next placeholder starts empty; the literal buffer
    // keeps growing.
    sbs[1].setLength(0);
    sbs[2].setLength(0);
    sbs[3].setLength(0);
  }      
  
  public Object [] parse(String sourceString) throws ParseException {
    prParsePosition pp = new prParsePosition(0);
    Object [] result = parse(sourceString,pp);
    // A failed parse leaves the index at 0, so result is never null here. An empty pattern matched
    // against empty text also ends at 0 and throws.
    if(pp.index == 0) {
      throw new ParseException("prMessageFormat parse error!",0);
    }
    return result;
  }
  
  public Object [] parse(String source,prParsePosition pp) {
    // Indexed by argument number, so unused numbers stay null and a repeated number keeps its last
    // match.
    Object [] rval = new Object[10];
    int resultOffset = 0;
    int resultIndex = pp.index;
    prParsePosition throwaway = new prParsePosition(0);
    for(int i=0;i<=maxArgIndex;i++) {
      // The literal text before this placeholder must match exactly at the current source
      // position.
      int len = argOffsets[i] - resultOffset;
      if((len != 0) && 
	(!pattern.regionMatches(resultOffset,source,resultIndex,len))) {
	return null;
      }
      resultIndex += len;
      // Marks the end of the literal text that follows this placeholder.
      int nextArgOffset = 
	     (i != maxArgIndex) ? 
	     argOffsets[i+1] : 
	     pattern.length();
      resultOffset += len;
      // Each argument runs up to the first later occurrence of the next literal text. When that
      // text is empty, indexOf returns resultIndex, so the argument is empty, except that the last
      // argument with no text after it takes the rest of the source. For example, "{0}{1}" parsed
      // against "xy" gives {"", "xy"}.
      int secondArgStart = (i == maxArgIndex && resultOffset == nextArgOffset) ?
        source.length() :
        source.indexOf(pattern.substring(resultOffset,nextArgOffset),resultIndex);
      if(secondArgStart < 0) {
	return null;
      }
      rval[argIndexes[i]] = source.substring(resultIndex,secondArgStart);
      resultIndex = secondArgStart;
    } 
    // Matches the literal text after the last placeholder. With no placeholders, the whole pattern
    // must match. For "a{0}b" against "axyb", rval[0] is "xy" and the index ends at 4.
    int trailingLen = pattern.length() - resultOffset;
    if(trailingLen != 0) {
      boolean matches = pattern.regionMatches(resultOffset,source,resultIndex,trailingLen);
      if(!matches) {
	return null;
      }
    }
    // Source text past the match is not checked.
    pp.index = resultIndex + trailingLen;
    return rval;
  }
  
  public Object parseObject(String sourceString,prParsePosition pp) {
    return parse(sourceString,pp);
  }

  public String toPattern() {
    int lastOffset = 0;
    StringBuffer result = new StringBuffer();
    // Rebuilds only {n}; type and style parts are lost. The literal "it's " gives "it''s {0}".
    for(int i=0;i<=maxArgIndex;i++) {
      appendQuoted(pattern,lastOffset,argOffsets[i],result);
      lastOffset = argOffsets[i];
      result.append('{');
      result.append(argIndexes[i]);
      result.append('}');
    }
    appendQuoted(pattern,lastOffset,pattern.length(),result);
    return result.toString();
  }  
}
