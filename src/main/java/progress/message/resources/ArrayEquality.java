/*
 * Compares two values by content: Object arrays are compared element by element with recursion
 * into nested arrays, int and double arrays by value, and anything else with equals. deepEquals
 * picks a path from the runtime type of the first value. Each array method checks that the second
 * value is the same array kind with the same length, then hands both whole arrays to the matching
 * range method. That method walks one slice of each array; objectRangeEquals calls deepEquals
 * again for each element.
 */
package progress.message.resources;

final class ArrayEquality {

  static final boolean deepEquals(Object o1,Object o2) {
    if(o1 == null) {
      return o2 == null;
    }
    if(o1 instanceof Object[]) {
      return objectArrayEquals((Object[])o1,o2);
    } else {
      if(o1 instanceof int[]) {
	return intArrayEquals((int[])o1,o2);
      } else {
	if(o1 instanceof double[]) {
	  return doubleArrayEquals((double[])o1,o2);
	} else {
	  // Any other first value, including array types such as long[] or char[], falls through to
	  // Object.equals, which compares arrays by identity.
	  return (o1.equals(o2));
	}
      }
    }
  }
  
  static final boolean doubleArrayEquals(double[] d1,Object o2) {
    if(d1 == null) {
      return o2 == null;
    }
    // An int[] or null second value is never equal to a double[], because the kinds must match
    // exactly.
    if(!(o2 instanceof double[])) {
      return false;
    }
    double[] d2 = (double[])o2;
    if(d1.length == d2.length) {
      return doubleRangeEquals(d1,0,d2,0,d1.length);
    }
    return false;
  }
  
  
  static final boolean intArrayEquals(int[] i1,Object o2) {
    if(i1 == null) {
      return o2 == null;
    }
    if(!(o2 instanceof int[])) {
      return false;
    }
    int[] i2 = (int[])o2;
    if(i1.length == i2.length) {
      return intRangeEquals(i1,0,i2,0,i1.length);
    }
    return false;
  }

  static final boolean objectArrayEquals(Object[] o1,Object o2) {
    if(o1 == null) {
      return o2 == null;
    }
    if(!(o2 instanceof Object[])) {
      return false;
    }
    Object[] o2Array = (Object[])o2;
    if(o1.length == o2Array.length) {
      return objectRangeEquals(o1,0,o2Array,0,o1.length);
    }
    return false;
  }
  
  /**
   * No bounds are checked; a slice past either end throws ArrayIndexOutOfBoundsException. The !=
   * test makes NaN unequal to itself and 0.0 equal to -0.0. With i1=2, i2=5 and len=3, delta is 3,
   * so d1[2..4] is compared with d2[5..7].
   */
  static final boolean doubleRangeEquals(double[] d1,int i1,double[] d2,int i2,int len) {
    int limit = i1 + len;
    int delta = i2 - i1;
    for(int i=i1;i<limit;i++) {
      if(d1[i] != d2[i+delta]) {
	return false;
      }
    }
    return true;
  }
  
  static final boolean intRangeEquals(int[] i1,int i1Start,int[] i2,int i2Start,int len) {
    int limit = i1Start + len;
    int delta = i2Start - i1Start;
    for(int i=i1Start;i<limit;i++) {
      if(i1[i] != i2[i+delta]) {
	return false;
      }
    } 
    return true;
  }

  static final boolean objectRangeEquals(Object[] o1,int o1Start,Object[] o2,int o2Start,int len) {   
    int limit = o1Start + len;
    int delta = o2Start - o1Start;
    for(int i=o1Start;i<limit;i++) {
      // Goes through deepEquals, so nested arrays and null elements compare by content.
      if(!deepEquals(o1[i],o2[i+delta])) {
	return false;
      }
    }
    return true;
  }

  /**
   * A null first value matches only a null second value; otherwise the result is that of
   * deepEquals.
   */
  static final boolean nullSafeDeepEquals(Object o1,Object o2) {
    if(o1 == null) {
      return o2 == null;
    } else {
      return deepEquals(o1,o2);
    }
  }
}
