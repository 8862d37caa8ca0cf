package progress.message.util;

import java.util.Vector;

/**
 * Vector that grows on demand: setElementAt past the end extends it with nulls, and elementAt
 * past the end gives null.
 */
public class AutoVec extends Vector
{
    public synchronized Object elementAt(int index)
    {
	// Reads elementData directly. A negative index still throws ArrayIndexOutOfBoundsException.
	return (index < elementCount ? elementData[index] : null);
    }

    public synchronized void setElementAt(Object obj, int index)
    {
	// setSize pads with nulls: setting index 5 in an empty vector makes its size 6.
	if (index >= elementCount)
	    setSize(index + 1);
	elementData[index] = obj;
    }

    /**
     * Returns the number of non-null elements.
     */
    public synchronized int numElements()
    {
	int n = 0;
	for (int i = 0; i < elementCount; i++) {
	    if (elementData[i] != null)
		n++;
	}
	return n;
    }
}
