package progress.message.client;

/**
 * Thrown when a reply is of another type than expected.
 */
public class EMessageTypeMismatch extends EGeneralException {
    public EMessageTypeMismatch() {
        super();
    }

    public EMessageTypeMismatch(String message) {
        super(message);
    }

    public EMessageTypeMismatch(int errorId, String message) {
        super(errorId, message);
    }
}
