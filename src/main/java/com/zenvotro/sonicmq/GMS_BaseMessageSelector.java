package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_MessageSelector;
import com.zenvotro.gxo.GXO_ConflictingSelectorException;

/**
 * Builds a JMS selector by joining expressions with AND.
 */
public class GMS_BaseMessageSelector implements GMS_MessageSelector
{
	/** The selector is defined in the format of a SQL expression
	  * over the properties of the message.
	  * GMS query language specifies ("name = 'value'")
	  * to be evaluated as JMS query ("name='value'")
	  */
	private StringBuffer m_selector=new StringBuffer();

	/** merges with existing compound selector comparison */
	public void addSelector(String expr) {
		// Only the second and later expressions need the AND joiner.
		if (m_selector.length() >0) 
		{
			m_selector.append(" AND ");
		}

		// Parentheses keep each expression's own AND or OR from binding with its neighbours.
		m_selector.append("(");
		m_selector.append(expr);
		m_selector.append(")");
	}

	public void addEqualSelector(String property, String value) 
	{
		// Quotes are doubled so a value like O'Neil becomes 'O''Neil' in the SQL-style literal; a
		// null value becomes the text null.
		addSelector(property + " = '" + String.valueOf(value).replace("'", "''") + "'");
	}

	public void addNotEqualSelector(String property, String value) 
	{
		addSelector(property + " <> '" + String.valueOf(value).replace("'", "''") + "'");
	}

	/** returns an empty string if no selector has been added
	  */
	public String toString() {
		return m_selector.toString();
	}

	/**
	 * Merging always succeeds here; the other selector's string, unless it is empty, is added as
	 * one more ANDed term, and this instance is changed and returned.
	 */
	public GMS_MessageSelector mergeWithSelector(GMS_MessageSelector selector) throws GXO_ConflictingSelectorException
	{
		if (selector.toString().length() > 0)
			addSelector(selector.toString());
		return this;
	}
}
