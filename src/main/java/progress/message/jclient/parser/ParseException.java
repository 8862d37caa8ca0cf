package progress.message.jclient.parser;

/**
 * Thrown by {@link Selector} when a message selector breaks the selector grammar.
 */
public class ParseException extends Exception
{
    /**
     * Selector's grammar errors put the 1-based column of the offending token in the message.
     */
    public ParseException(String message)
    {
        super(message);
    }
}
