package progress.message.client;

/**
 * Thrown when the broker refuses a connection without a user name.
 */
public class EAnonymousConnectionDisallowed extends EGeneralException {
    public EAnonymousConnectionDisallowed() {
        super();
    }

    public EAnonymousConnectionDisallowed(String message) {
        super(message);
    }

    public EAnonymousConnectionDisallowed(int errorId, String message) {
        super(errorId, message);
    }
}
