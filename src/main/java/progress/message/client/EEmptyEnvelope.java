package progress.message.client;

/**
 * Thrown when an envelope holds no message.
 */
public class EEmptyEnvelope extends EGeneralException {
    public EEmptyEnvelope() {
        super();
    }

    public EEmptyEnvelope(String message) {
        super(message);
    }

    public EEmptyEnvelope(int errorId, String message) {
        super(errorId, message);
    }
}
