package progress.message.client;

/**
 * Thrown when a security check failed.
 */
public class ESecurityGeneralException extends EGeneralException {
    public ESecurityGeneralException() {
        super();
    }

    public ESecurityGeneralException(String message) {
        super(message);
    }

    public ESecurityGeneralException(int errorId, String message) {
        super(errorId, message);
    }
}
