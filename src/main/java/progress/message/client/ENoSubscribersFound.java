package progress.message.client;

/**
 * Thrown when a request found nobody to answer it.
 */
public class ENoSubscribersFound extends EGeneralException {
    public ENoSubscribersFound() {
        super();
    }

    public ENoSubscribersFound(String message) {
        super(message);
    }

    public ENoSubscribersFound(int errorId, String message) {
        super(errorId, message);
    }
}
