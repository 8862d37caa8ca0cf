package progress.message.client;

/**
 * Thrown when a transaction operation is called outside a transaction.
 */
public class ENotInTransaction extends EGeneralException {
    public ENotInTransaction() {
        super();
    }

    public ENotInTransaction(String message) {
        super(message);
    }

    public ENotInTransaction(int errorId, String message) {
        super(errorId, message);
    }
}
