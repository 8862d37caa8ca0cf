package progress.message.util;

/**
 * Thrown when a key is added to an IndexedListT that already holds it.
 */
public class EDuplicateKeyT extends Exception
{
    /**
     * Carries no message, and the key is not recorded.
     */
    public EDuplicateKeyT()
    {
	super();
    }
}
