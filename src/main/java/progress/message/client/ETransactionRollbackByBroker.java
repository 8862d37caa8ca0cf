package progress.message.client;

/**
 * Thrown when the broker rolled the transaction back.
 */
public class ETransactionRollbackByBroker extends ETransactionFailure {
    /**
     * As an ETransactionFailure, it is caught by handlers for that type; its error id is 0.
     */
    public ETransactionRollbackByBroker(String message) {
        super(message);
    }
}
