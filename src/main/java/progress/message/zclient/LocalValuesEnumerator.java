/*
 * Enumerates the local values of every SubjectLevel in the table's m_expressions, level after
 * level, as one flat sequence and skips levels whose value Vector is empty.
 */
package progress.message.zclient;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

class LocalValuesEnumerator implements Enumeration 
{
    private Enumeration levels;
    private Vector currentValues;
    private int currentSize;
    private int index; 
    //-- Constructors ---------------------------------------------------------
    LocalValuesEnumerator(SubjectTable table)
    {
	levels = table.m_expressions.elements();
	index = -1;
	// Starting index at -1 lets advance's increment reach 0, which equals the initial currentSize
	// of 0 and so loads the first level.
	advance();
    }

    // moves to the next local value, skipping levels without values
    private void advance()
    {
	index++;
	// An empty level leaves index and currentSize both 0, so the loop moves on; when levels run
	// out, index equals currentSize and hasMoreElements returns false.
	while (index == currentSize && levels.hasMoreElements())
	{
	    currentValues = ((SubjectLevel)levels.nextElement()).getLocalValues();
	    currentSize = currentValues.size();
	    index = 0;
	}
    }

    public boolean hasMoreElements()
    {
	return index < currentSize;
    }

    public Object nextElement() 
    {
	if (index == currentSize)
	{
	    throw new NoSuchElementException();
	}
	Object result = currentValues.elementAt(index);
	advance();

	return result;
    }
	
} /* LocalValuesEnumerator */
