package progress.message.client;

/**
 * Thrown when a transaction is begun while one is open.
 */
public class EAlreadyInTransaction extends EGeneralException {
    public EAlreadyInTransaction() {
        super();
    }

    public EAlreadyInTransaction(String message) {
        super(message);
    }

    public EAlreadyInTransaction(int errorId, String message) {
        super(errorId, message);
    }
}
