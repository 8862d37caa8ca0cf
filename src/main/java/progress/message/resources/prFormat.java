/*
 * Base for formatters that turn objects into text and back; subclasses implement both abstract
 * methods and inherit the convenience wrappers.
 */
package progress.message.resources;

public abstract class prFormat implements Cloneable
{
	
	public Object clone()
	{
		try {
			return super.clone();
		} catch (CloneNotSupportedException c) {
		   	return null;
		}
	}

	public final String format(Object obj) {
		// Starts with an empty buffer and field 0, then returns the buffer's text.
		return format(obj, new StringBuffer(), new prFieldPosition(0)).toString();
	}
	
	public abstract StringBuffer format(Object obj, StringBuffer dest, prFieldPosition pos);	

	public Object parseObject(String source) throws ParseException
	{
		prParsePosition pos = new prParsePosition(0);
		Object o = parseObject( source, pos );
		// An index still at 0 means nothing was consumed, so this is reported as a failure at
		// offset 0.
		if( pos.index == 0 )
		{
			throw new ParseException( "prFormat.parseObject(String) failed", 0 );
		}
		return o;
	}

	public abstract Object parseObject( String source, prParsePosition pos );
}
