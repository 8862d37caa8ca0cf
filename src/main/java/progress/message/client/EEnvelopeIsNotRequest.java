package progress.message.client;

/**
 * Thrown when a reply is asked of an envelope that is not a request.
 */
public class EEnvelopeIsNotRequest extends EGeneralException {
    public EEnvelopeIsNotRequest() {
        super();
    }

    public EEnvelopeIsNotRequest(String message) {
        super(message);
    }

    public EEnvelopeIsNotRequest(int errorId, String message) {
        super(errorId, message);
    }
}
