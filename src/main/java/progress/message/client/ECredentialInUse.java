package progress.message.client;

/**
 * Thrown when the credentials are in use by another connection.
 */
public class ECredentialInUse extends EGeneralException {
    public ECredentialInUse() {
        super();
    }

    public ECredentialInUse(String message) {
        super(message);
    }

    public ECredentialInUse(int errorId, String message) {
        super(errorId, message);
    }
}
