package progress.message.client;

/**
 * Thrown when the user is already connected under this application id.
 */
public class EUserAlreadyConnected extends EGeneralException {
    public EUserAlreadyConnected() {
        super();
    }

    public EUserAlreadyConnected(String message) {
        super(message);
    }

    public EUserAlreadyConnected(int errorId, String message) {
        super(errorId, message);
    }
}
