package progress.message.client;

/**
 * Thrown when a wait timed out.
 */
public class ETimeout extends EGeneralException {
    /**
     * Leaves the message null; the other constructor can say what timed out.
     */
    public ETimeout() {
        super();
    }

    public ETimeout(String message) {
        super(message);
    }
}
