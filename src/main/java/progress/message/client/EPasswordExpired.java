package progress.message.client;

/**
 * Thrown when the user's password has expired.
 */
public class EPasswordExpired extends EGeneralException {
    public EPasswordExpired() {
        super();
    }

    public EPasswordExpired(String message) {
        super(message);
    }

    public EPasswordExpired(int errorId, String message) {
        super(errorId, message);
    }
}
