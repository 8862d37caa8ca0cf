package progress.message.client;

/**
 * Thrown when a message failed its integrity check.
 */
public class EIntegrityCompromised extends ESecurityGeneralException {
    public EIntegrityCompromised() {
        super();
    }

    public EIntegrityCompromised(String message) {
        super(message);
    }

    public EIntegrityCompromised(int errorId, String message) {
        super(errorId, message);
    }
}
