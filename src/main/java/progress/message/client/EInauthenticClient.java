package progress.message.client;

/**
 * Thrown when the client failed to prove its identity.
 */
public class EInauthenticClient extends EGeneralException {
    public EInauthenticClient() {
        super();
    }

    public EInauthenticClient(String message) {
        super(message);
    }

    public EInauthenticClient(int errorId, String message) {
        super(errorId, message);
    }
}
