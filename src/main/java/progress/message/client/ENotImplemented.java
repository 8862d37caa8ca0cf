package progress.message.client;

/**
 * Thrown by an operation that this client does not support. Unchecked, as it is thrown from
 * methods that declare nothing.
 */
public class ENotImplemented extends RuntimeException {
    /**
     * Callers that catch only EGeneralException do not catch this one.
     */
    public ENotImplemented(String message) {
        super(message);
    }
}
