package progress.message.client;

/**
 * Thrown when the broker refuses the user id or its password.
 */
public class EInvalidUserId extends EGeneralException {
    public EInvalidUserId() {
        super();
    }

    public EInvalidUserId(String message) {
        super(message);
    }

    public EInvalidUserId(int errorId, String message) {
        super(errorId, message);
    }
}
