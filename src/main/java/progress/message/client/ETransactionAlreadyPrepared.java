package progress.message.client;

/**
 * Thrown when a transaction is prepared twice.
 */
public class ETransactionAlreadyPrepared extends EGeneralException {
    public ETransactionAlreadyPrepared() {
        super();
    }

    public ETransactionAlreadyPrepared(String message) {
        super(message);
    }

    public ETransactionAlreadyPrepared(int errorId, String message) {
        super(errorId, message);
    }
}
