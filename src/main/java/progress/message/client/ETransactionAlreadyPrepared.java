package progress.message.client;

/**
 * Thrown when a transaction is prepared twice.
 */
public class ETransactionAlreadyPrepared extends EGeneralException {
    /**
     * Sets no error id, so getErrorId returns 0.
     */
    public ETransactionAlreadyPrepared(String message) {
        super(message);
    }
}
