package progress.message.client;

/**
 * Thrown when the connection is already connected.
 */
public class EAlreadyConnected extends EGeneralException {
    public EAlreadyConnected() {
        super();
    }

    public EAlreadyConnected(String message) {
        super(message);
    }

    public EAlreadyConnected(int errorId, String message) {
        super(errorId, message);
    }
}
