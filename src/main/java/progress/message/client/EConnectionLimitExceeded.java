package progress.message.client;

/**
 * Thrown when the broker accepts no more connections.
 */
public class EConnectionLimitExceeded extends EGeneralException {
    public EConnectionLimitExceeded() {
        super();
    }

    public EConnectionLimitExceeded(String message) {
        super(message);
    }

    public EConnectionLimitExceeded(int errorId, String message) {
        super(errorId, message);
    }
}
