package progress.message.jclient.parser;

/**
 * Thrown by {@link Selector} when a message selector holds an illegal character or an
 * unterminated string literal.
 */
public class TokenMgrError extends Error
{
    /**
     * An Error, so it passes through catch clauses for ParseException and Exception.
     */
    public TokenMgrError(String message)
    {
        super(message);
    }
}
