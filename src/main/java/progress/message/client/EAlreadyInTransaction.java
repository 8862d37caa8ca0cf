package progress.message.client;

/**
 * Thrown when a transaction is begun while one is open.
 */
public class EAlreadyInTransaction extends EGeneralException {
}
