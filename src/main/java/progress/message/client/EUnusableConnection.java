package progress.message.client;

/**
 * Thrown when the connection is closed or broken.
 */
public class EUnusableConnection extends EGeneralException {
    public EUnusableConnection() {
        super();
    }

    public EUnusableConnection(String message) {
        super(message);
    }

    public EUnusableConnection(int errorId, String message) {
        super(errorId, message);
    }
}
