package progress.message.client;

/**
 * Thrown when a connection is made without a default message handler.
 */
public class EDefaultHandlerNotSet extends EGeneralException {
    public EDefaultHandlerNotSet() {
        super();
    }

    public EDefaultHandlerNotSet(String message) {
        super(message);
    }

    public EDefaultHandlerNotSet(int errorId, String message) {
        super(errorId, message);
    }
}
