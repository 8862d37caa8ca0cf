package progress.message.client;

/**
 * Thrown when the broker does not know the transaction.
 */
public class EUnknownTransaction extends EGeneralException {
    /**
     * Sets no error id; getErrorId returns 0.
     */
    public EUnknownTransaction(String message) {
        super(message);
    }
}
