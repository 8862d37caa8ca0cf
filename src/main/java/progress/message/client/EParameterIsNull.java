package progress.message.client;

/**
 * Thrown when a required parameter is null.
 */
public class EParameterIsNull extends EGeneralException {
    public EParameterIsNull() {
        super();
    }

    public EParameterIsNull(String message) {
        super(message);
    }

    public EParameterIsNull(int errorId, String message) {
        super(errorId, message);
    }
}
