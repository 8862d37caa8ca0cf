package progress.message.client;

/**
 * Thrown when a wait was interrupted.
 */
public class EInterrupted extends EGeneralException {
    public EInterrupted() {
        super();
    }

    public EInterrupted(String message) {
        super(message);
    }

    public EInterrupted(int errorId, String message) {
        super(errorId, message);
    }
}
