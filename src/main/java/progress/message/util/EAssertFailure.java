package progress.message.util;

/**
 * Thrown when an internal check fails. An Error, so it passes methods that declare nothing and
 * catch clauses for Exception.
 */
public class EAssertFailure extends Error
{
    public EAssertFailure(String message)
    {
	super(message);
    }

    /**
     * Keeps the cause, so the stack trace shows the failure behind the check.
     */
    public EAssertFailure(String message, Throwable cause)
    {
	super(message, cause);
    }
}
