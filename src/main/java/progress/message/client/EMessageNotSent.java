package progress.message.client;

/**
 * Thrown when the id of a message is asked before it is sent.
 */
public class EMessageNotSent extends EGeneralException {
    public EMessageNotSent() {
        super();
    }

    public EMessageNotSent(String message) {
        super(message);
    }

    public EMessageNotSent(int errorId, String message) {
        super(errorId, message);
    }
}
