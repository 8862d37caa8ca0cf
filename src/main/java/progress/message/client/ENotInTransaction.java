package progress.message.client;

/**
 * Thrown when a transaction operation is called outside a transaction.
 */
public class ENotInTransaction extends EGeneralException {
    /**
     * Sets no error id, so getErrorId returns 0.
     */
    public ENotInTransaction(String message) {
        super(message);
    }
}
