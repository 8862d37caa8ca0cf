package progress.message.client;

/**
 * Thrown when a transaction could not be completed.
 */
public class ETransactionFailure extends EGeneralException {
    public ETransactionFailure(String message) {
        super(message);
    }

    /**
     * The only form that sets an error id; the message-only form leaves it at 0.
     */
    public ETransactionFailure(int errorId, String message) {
        super(errorId, message);
    }
}
